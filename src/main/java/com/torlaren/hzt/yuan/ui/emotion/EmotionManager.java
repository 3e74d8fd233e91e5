package com.torlaren.hzt.yuan.ui.emotion;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The emotion codes (such as [微笑]) that texts may hold, and the picture shown for each.
 */
public class EmotionManager {
    public static final Map<String, Integer> emotions = new LinkedHashMap<String, Integer>();

    public static synchronized void initial() {
        if (emotions.isEmpty()) {
            for (String code : HztApp.context.getResources().getStringArray(R.array.emotion_codes)) {
                emotions.put(code, R.drawable.emotion_face);
            }
        }
    }
}
