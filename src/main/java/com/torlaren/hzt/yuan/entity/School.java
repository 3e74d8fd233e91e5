package com.torlaren.hzt.yuan.entity;

/**
 * A school; userId is the user that stands for the school.
 */
public class School {
    public String userId;
}
