package com.torlaren.hzt.yuan.ui.emotion;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.widget.TextView;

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

    /**
     * Shows the text in the view with each emotion code drawn as its picture.
     */
    public static void dealContent(TextView view, String content) {
        SpannableStringBuilder text = new SpannableStringBuilder(content == null ? "" : content);
        addEmotionSpans(text);
        view.setText(text);
    }

    /**
     * Lays the picture of each known emotion code over that code in the text, once.
     */
    public static void addEmotionSpans(Spannable text) {
        initial();
        String s = text.toString();
        for (Map.Entry<String, Integer> e : emotions.entrySet()) {
            for (int i = s.indexOf(e.getKey()); i >= 0; i = s.indexOf(e.getKey(), i + 1)) {
                int end = i + e.getKey().length();
                if (text.getSpans(i, end, ImageSpan.class).length == 0) {
                    text.setSpan(new ImageSpan(HztApp.context, e.getValue()), i, end,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
    }
}
