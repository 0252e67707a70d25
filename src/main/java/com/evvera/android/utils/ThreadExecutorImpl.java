/*
 * Runs tasks on the looper thread that created the executor, or on the main looper if that thread
 * has none, and keeps at most one repeating scheduled task. run() wraps a task and an optional
 * latch in a message; the handler runs the task and then counts the latch down, so a caller can
 * wait for completion. schedule() replaces any earlier timer, and stop() cancels it.
 */
package com.evvera.android.utils;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.evvera.common.utils.ThreadExecutor;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

public class ThreadExecutorImpl extends ThreadExecutor {
    private final static Logger log = Logger.getLogger(ThreadExecutor.class.getName());


    private static class MyMessage {
        public Runnable runnable;
        public CountDownLatch event;
        public MyMessage(Runnable r, CountDownLatch countDownLatch) {
            runnable = r;
            event = countDownLatch;
        }
    }

    private static class MyHandler extends Handler {

        public MyHandler() {
            // Evaluated once, when the instance field is initialized, so the constructing thread
            // decides where all tasks run.
            super(Looper.myLooper() == null? Looper.getMainLooper() : Looper.myLooper());
        }

        public void handleMessage(Message msg) {
            MyMessage myMessage = (MyMessage) msg.obj;
            myMessage.runnable.run();

            if (myMessage.event != null) {
                myMessage.event.countDown();
            }
        }
    }

    private Handler _handler = new MyHandler();
    private Timer _timer;

    /**
     * Reposts itself after each run, so the period runs from the end of one run to the start of
     * the next, unless stop() or schedule() ended it meanwhile.
     */
    private class Timer implements Runnable {
        private Runnable _r;
        private long _repeatMs;

        public Timer(Runnable r, long repeatMs) {
            _r = r;
            _repeatMs = repeatMs;
        }

        @Override
        public void run() {
            _r.run();
            // Uses the same lock as schedule() and stop(), so a timer that is replaced or stopped
            // while _r.run() is executing sees _timer changed and does not repost itself.
            synchronized (ThreadExecutorImpl.this) {
                if (_timer == this)
                    _handler.postDelayed(this, _repeatMs);
            }
        }
    }

    @Override
    protected boolean isMainThread() {
        if (Looper.getMainLooper() == Looper.myLooper()) {
            return true;
        }
        return false;
    }

    @Override
    protected void run(Runnable r, CountDownLatch latch) {
        // Returns at once; a given latch is released on the handler thread only after r has
        // finished running.
        _handler.sendMessage(_handler.obtainMessage(0, new MyMessage(r, latch)));
    }

    @Override
    public synchronized void schedule(Runnable r, long initialDelayMs, long repeatMs) {
        stop();
        _timer = new Timer(r, repeatMs);
        _handler.postDelayed(_timer, initialDelayMs);
    }

    public synchronized void stop() {
        if (_timer != null) {
            _handler.removeCallbacks(_timer);
        }
        _timer = null;
    }


}
