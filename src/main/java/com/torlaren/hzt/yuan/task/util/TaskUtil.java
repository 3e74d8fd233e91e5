/*
 * executeProtocol wraps a task and its completion in a TaskThread, starts it and returns it so the
 * caller can keep hold of it. The thread turns the task's end into one integer code and an
 * optional HztException. It then hands both to the completion through HztApp.handler. A null
 * completion is never called, and any other is posted once per run.
 */
package com.torlaren.hzt.yuan.task.util;

import com.torlaren.hzt.yuan.HztApp;
import com.torlaren.hzt.yuan.exception.HztException;
import com.torlaren.hzt.yuan.system.XThread;
import com.torlaren.hzt.yuan.task.AbstractTask;
import com.torlaren.hzt.yuan.util.LogUtils;

/**
 * Runs tasks on their own thread and reports the outcome on the main thread.
 */
public class TaskUtil {
    public static final int CODE_DONE = 0;
    public static final int CODE_INTERRUPTED = 50000;
    /**
     * Given to any exception that is not an HztException; the completion then gets a new
     * HztException built with this code and null.
     */
    public static final int CODE_UNEXPECTED = 30000;

    public interface ProtocolCompletion {
        /**
         * @param code 0 when done, the exception's code otherwise, 50000 when interrupted.
         */
        void onComplete(int code, HztException e);
    }

    public static TaskThread executeProtocol(AbstractTask task, ProtocolCompletion completion) {
        TaskThread thread = new TaskThread(task, completion);
        thread.start();
        return thread;
    }

    public static class TaskThread extends XThread {
        private final AbstractTask task;
        private final ProtocolCompletion completion;

        public TaskThread(AbstractTask task, ProtocolCompletion completion) {
            this.task = task;
            this.completion = completion;
        }

        @Override
        public void run() {
            int code = CODE_DONE;
            HztException error = null;
            try {
                task.execute();
            } catch (HztException e) {
                code = e.getCode();
                error = e;
            } catch (Exception e) {
                LogUtils.e("TaskThread", e.getMessage(), e);
                code = CODE_UNEXPECTED;
                error = new HztException(code, null);
            }
            // This is checked only after execute has returned or thrown, so a cancelled thread
            // reports 50000 even when the task ended with 0. The caught error, if any, is still
            // passed on unchanged.
            if (isCancelled()) {
                code = CODE_INTERRUPTED;
            }
            if (completion != null) {
                // These are copied into finals because the anonymous Runnable can only capture
                // effectively final locals.
                final int result = code;
                final HztException exception = error;
                HztApp.handler.post(new Runnable() {
                    @Override
                    public void run() {
                        completion.onComplete(result, exception);
                    }
                });
            }
        }
    }
}
