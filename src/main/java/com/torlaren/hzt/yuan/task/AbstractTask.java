package com.torlaren.hzt.yuan.task;

/**
 * A unit of background work run by TaskUtil; every protocol is one.
 */
public abstract class AbstractTask {
    public abstract void execute() throws Exception;
}
