package com.torlaren.hzt.yuan.ui.timeline;

/**
 * What a timeline text is made of.
 */
public class TimelineContentMaker {

    /**
     * A keyword in a timeline text: type 0 user, 1 place, 3 a student's medals, 5 meeting members,
     * 6 survey result, 7 app update, any other a note; params names what it opens; showWord is
     * the text shown.
     */
    public static class KeyWordWrapper {
        public int type;
        public String params;
        public String showWord;
    }
}
