package com.torlaren.hzt.yuan.util.push;

import com.torlaren.hzt.yuan.HztApp;

/**
 * Base of the push managers: init() creates the app's manager and start() has it check for new
 * notifications once the application has finished starting.
 */
public abstract class AbstractPushManager {
    private static AbstractPushManager instance;

    public static synchronized void init() {
        if (instance == null) {
            instance = new ServerPushManager();
        }
    }

    public static void start() {
        HztApp.handler.post(new Runnable() {
            @Override
            public void run() {
                instance.startPush();
            }
        });
    }

    protected abstract void startPush();
}
