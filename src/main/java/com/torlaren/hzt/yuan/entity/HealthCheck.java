package com.torlaren.hzt.yuan.entity;

import java.io.Serializable;

/**
 * A child's health check of the day: type 0 healthy, 1 ill, 2 on medicine, -1 not marked yet;
 * detail is the teacher's note.
 */
public class HealthCheck implements Serializable {
    public String userId;
    public int type = -1;
    public String detail = "";
}
