/*
 * Checks IoScheduler's factory methods with blocking RxJava chains, and with RxJavaPlugins hooks
 * that swap a TestScheduler in. The plugins are global, so they are reset after each test.
 */
package app.rx.schedulers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Test;

/**
 * The app's schedulers: work subscribed on io() leaves the calling thread, trampoline() runs it in
 * place, and only io()/computation() go through the RxJavaPlugins hooks.
 */
public class IoSchedulerTest {

    @After
    public void resetPlugins() {
        // Without this reset, the replacement scheduler would stay installed for every later Rx
        // user in the process.
        RxJavaPlugins.reset();
    }

    @Test
    public void ioRunsWorkOffTheCallingThreadAndMapsTheResult() {
        Thread caller = Thread.currentThread();
        // The callable captures the thread it runs on, and map compares that thread with the
        // caller so the result is a plain string.
        String result = Single.fromCallable(() -> Thread.currentThread())
                .subscribeOn(IoScheduler.io())
                .map(worker -> worker == caller ? "same" : "other")
                .blockingGet();
        assertEquals("other", result);
    }

    @Test
    public void trampolineRunsWorkOnTheCallingThread() {
        Thread worker = Single.fromCallable(Thread::currentThread)
                .subscribeOn(IoScheduler.trampoline())
                .blockingGet();
        // Trampoline runs the work on the subscribing thread, so the thread calling blockingGet is
        // also the worker.
        assertSame(Thread.currentThread(), worker);
    }

    @Test
    public void ioAndComputationPassThroughThePluginHooksButTrampolineDoesNot() {
        TestScheduler replacement = new TestScheduler();
        // Both handlers return the same TestScheduler, whatever scheduler they are given.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> replacement);
        RxJavaPlugins.setComputationSchedulerHandler(scheduler -> replacement);

        // Each factory is read after the handlers are set, so it must go through them at call
        // time.
        assertSame(replacement, IoScheduler.io());
        assertSame(replacement, IoScheduler.computation());
        Scheduler trampoline = IoScheduler.trampoline();
        // Trampoline is not routed through a hook, so the replacement does not show up.
        assertNotEquals(replacement, trampoline);
    }
}
