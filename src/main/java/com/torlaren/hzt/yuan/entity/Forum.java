package com.torlaren.hzt.yuan.entity;

import java.util.ArrayList;
import java.util.List;

/**
 * A forum of the school: its owner may manage it, as may the school's heads; members are user ids.
 */
public class Forum {
    public String name;
    public String icon;
    public String desc;
    public String ownerId;
    public int memberCount;
    public List<String> members = new ArrayList<String>();
}
