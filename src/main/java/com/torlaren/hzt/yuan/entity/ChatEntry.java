package com.torlaren.hzt.yuan.entity;

import java.util.Calendar;

/**
 * One entry of a chat: a message, or the note that the user was removed from the chat.
 */
public class ChatEntry {
    public static final int TYPE_MESSAGE = 0;
    public static final int TYPE_KICKED = 1;

    public int type;
    public String userId;
    public Calendar createAt;
}
