package com.torlaren.hzt.yuan.system;

/**
 * A thread that remembers being interrupted as cancelled.
 */
public class XThread extends Thread {
    private volatile boolean cancelled;

    @Override
    public void interrupt() {
        cancelled = true;
        super.interrupt();
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
