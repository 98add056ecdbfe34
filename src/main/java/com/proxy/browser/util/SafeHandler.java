package com.proxy.browser.util;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Wraps posted tasks so the Handler holds only weak references to them. The strong reference lives
 * in a TaskNode linked from head until the task runs or cancelAll drops it. The Handler uses the
 * Looper of the thread that built this object.
 */
@TargetApi(Build.VERSION_CODES.CUPCAKE)
public class SafeHandler {
    /**
     * lock.
     */
    private Lock lock = new ReentrantLock();
    /**
     * Runnable链表头节点.
     */
    final TaskNode head = new TaskNode(lock, null);
    /**
     * delegate.
     */
    private final CallbackHandler handler = new CallbackHandler();

    /**
     * wrap the Runnable and {@link Handler#postDelayed(Runnable, long)}.
     *
     * @param r           task
     * @param delayMillis delay millis
     * @return true if {@link Handler#postDelayed(Runnable, long)} delegate return true
     */
    public final boolean postDelayed(Runnable r, long delayMillis) {
        // A null r throws NullPointerException before anything is posted.
        return handler.postDelayed(wrapTask(r), delayMillis);
    }

    /**
     * remove all callback.
     *
     * @param token token
     */
    public final void cancelAll(Object token) {
        // token is ignored. Every pending callback and message on this handler is removed, and the
        // task nodes are unlinked from head so the cancelled runnables can be released.
        handler.removeCallbacksAndMessages(null);
        lock.lock();
        try {
            head.next = null;
        } finally {
            lock.unlock();
        }
    }

    /**
     * wrap task.
     *
     * @param r task
     * @return wrap task
     */
    private TaskRunnable wrapTask(Runnable r) {
        // New nodes go directly after head, so the list runs newest first.
        if (null == r) {
            throw new NullPointerException("Runnable can't be null");
        }
        TaskNode node = new TaskNode(lock, r);
        head.insertAfter(node);
        return node.task;
    }

    static class TaskNode {

        /**
         * runnable.
         */
        final Runnable runnable;
        /**
         * task.
         */
        final TaskRunnable task;
        /**
         * lock.
         */
        Lock lock;
        /**
         * next node.
         */
        TaskNode next;
        /**
         * prev node.
         */
        TaskNode prev;

        /**
         * node.
         *
         * @param lock     lock
         * @param runnable runnable
         */
        private TaskNode(Lock lock, Runnable runnable) {
            // task holds only weak references. The node's strong runnable field is what keeps the
            // caller's task alive while it is linked.
            this.runnable = runnable;
            this.lock = lock;
            task = new TaskRunnable(new WeakReference<Runnable>(runnable), new WeakReference<TaskNode>(this));
        }

        /**
         * 从链表中移除.
         *
         * @return 当前任务
         */
        public TaskRunnable remove() {
            // Relinks both neighbours under the shared lock. Clearing prev and next makes a second
            // call harmless.
            lock.lock();
            try {
                if (null != prev) {
                    prev.next = next;
                }
                if (null != next) {
                    next.prev = prev;
                }
                prev = null;
                next = null;
            } finally {
                lock.unlock();
            }
            return task;
        }

        /**
         * 插入点之后，即 next 等于 node.
         *
         * @param node 插入节点
         */
        private void insertAfter(TaskNode node) {
            // Splices node between this node and its old next, all under the list lock.
            final Lock listLock = this.lock;
            listLock.lock();
            try {
                if (null != next) {
                    next.prev = node;
                }
                node.next = next;
                next = node;
                node.prev = this;
            } finally {
                listLock.unlock();
            }
        }
    }

    static class TaskRunnable implements Runnable {

        /**
         * runnable.
         */
        private final WeakReference<Runnable> runnableRef;

        /**
         * task node.
         */
        private final WeakReference<TaskNode> nodeRef;

        /**
         * Runnable.
         *
         * @param runnableRef runnableRef
         * @param nodeRef     nodeRef
         */
        TaskRunnable(WeakReference<Runnable> runnableRef, WeakReference<TaskNode> nodeRef) {
            this.runnableRef = runnableRef;
            this.nodeRef = nodeRef;
        }

        @Override
        public void run() {
            // The node is unlinked before the runnable runs. If the runnable was already
            // collected, nothing runs.
            Runnable runnable = runnableRef.get();
            TaskNode node = nodeRef.get();
            if (null != node) {
                node.remove();
            }
            if (null != runnable) {
                runnable.run();
            }
        }
    }

    /**
     * Handler.
     */
    private static class CallbackHandler extends Handler {
        /**
         * callback.
         */
        private final WeakReference<Handler.Callback> callbackRef = null;

        CallbackHandler() {
        }

        /**
         * Messages are forwarded only when callbackRef holds a callback. It is null here, so they
         * are dropped.
         */
        @Override
        public void handleMessage(Message msg) {
            if (null == callbackRef) {
                return;
            }
            Handler.Callback callback = callbackRef.get();
            if (null == callback) {
                return;
            }
            callback.handleMessage(msg);
        }
    }
}
