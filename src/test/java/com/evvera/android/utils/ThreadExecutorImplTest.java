/*
 * Checks under Robolectric that ThreadExecutorImpl runs work on the thread of the looper it was
 * built on, and that its repeating timer fires at the expected times and then stops. The first
 * test builds the executor on a separate HandlerThread and calls it from a third thread. The
 * second builds it on the main looper and moves Robolectric's clock by hand.
 */
package com.evvera.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

@RunWith(RobolectricTestRunner.class)
public class ThreadExecutorImplTest {

    @Test
    public void runsWorkOnItsLooperThread() throws Exception {
        HandlerThread looperThread = new HandlerThread("executor");
        looperThread.start();
        // The executor is built by a task posted to the looper thread, so its constructor runs
        // there; get waits up to five seconds for it.
        FutureTask<ThreadExecutorImpl> create = new FutureTask<>(ThreadExecutorImpl::new);
        new Handler(looperThread.getLooper()).post(create);
        ThreadExecutorImpl executor = create.get(5, TimeUnit.SECONDS);

        Thread[] ranOn = new Thread[2];
        Thread caller = new Thread(() -> {
            executor.runOnMainThread(() -> {
                // The 100 ms pause means ranOn[0] would still be null when copied if the call
                // returned before the work had ended.
                LockSupport.parkNanos(100_000_000L);
                ranOn[0] = Thread.currentThread();
            }, true);
            ranOn[1] = ranOn[0]; // what the waiting caller sees once the call returns
        });
        caller.start();
        caller.join(5000);
        assertSame(looperThread, ranOn[1]);

        // on the main thread the work runs at once, even without waiting
        executor.runOnMainThread(() -> ranOn[0] = Thread.currentThread(), false);
        assertSame(Thread.currentThread(), ranOn[0]);
        looperThread.quit();
    }

    @Test
    public void scheduleRepeatsUntilStopped() {
        ThreadExecutorImpl executor = new ThreadExecutorImpl(); // on the main looper
        AtomicInteger runs = new AtomicInteger(), replaced = new AtomicInteger();
        executor.schedule(replaced::incrementAndGet, 100, 50);
        executor.schedule(runs::incrementAndGet, 100, 50); // replaces the first timer

        // With a 100 ms delay and a 50 ms period, 99 ms of idle time is one millisecond short of
        // the first run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(99));
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(101));
        assertEquals(3, runs.get()); // at 100, 150 and 200 ms
        executor.stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(3, runs.get());
        // The timer that was replaced never fired at all.
        assertEquals(0, replaced.get());

        // a task that stops its own timer runs no more
        executor.schedule(() -> { runs.incrementAndGet(); executor.stop(); }, 0, 50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(4, runs.get());
    }
}
