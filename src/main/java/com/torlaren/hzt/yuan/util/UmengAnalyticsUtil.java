/*
 * Sends an app exception to the analytics service as its code and message joined by a colon.
 */
package com.torlaren.hzt.yuan.util;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.exception.HztException;
import com.umeng.analytics.MobclickAgent;

public class UmengAnalyticsUtil {

    /**
     * Reports a failed call to the analytics service.
     */
    public static void errorReport(HztException exception) {
        // For example, code 500 with getVellaMessage() text timeout is reported as 500:timeout.
        MobclickAgent.reportError(HztApp.context, exception.getCode() + ":" + exception.getVellaMessage());
    }
}
