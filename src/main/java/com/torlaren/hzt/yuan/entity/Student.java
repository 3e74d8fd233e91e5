package com.torlaren.hzt.yuan.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A child of a class; letter is the first letter of the name's spelling, parentIds its parents' user ids.
 */
public class Student {
    public String id;
    public String name;
    public String letter;
    public List<String> parentIds = new ArrayList<String>();
}
