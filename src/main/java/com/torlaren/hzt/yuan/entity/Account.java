package com.torlaren.hzt.yuan.entity;

/**
 * A signed-in account: status 1 signed in, 2 the demo account.
 */
public class Account {
    public static final int STATUS_SIGNED_IN = 1;
    public static final int STATUS_DEMO = 2;

    public String userid;
    public String token;
    public int status;
    public String accountString;

    public boolean isDemo() {
        return status == STATUS_DEMO;
    }
}
