package com.torlaren.hzt.yuan.entity;

/**
 * A class of a school; userId is the user that stands for the class.
 */
public class ClassEntity {
    public String id;
    public String name;
    public String userId;
}
