package com.torlaren.hzt.yuan.entity;

/**
 * A user as other users see it: a person, or a class or school that takes part in chats.
 */
public class User {
    public String id;
    public String name;
    public String icon;
    public int gender;

    public String getFullName() {
        return name;
    }
}
