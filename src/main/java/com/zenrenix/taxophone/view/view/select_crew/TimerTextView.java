/*
 * Counts down whole seconds in a text view. setActualDuration sets the starting value, and
 * startTimer ticks once a second from subscription. Each tick decrements the counter and shows the
 * new value on the main thread. Once the value drops below zero, the subscription is disposed and
 * the field cleared, so the timer can be started again.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import java.util.concurrent.TimeUnit;

import app.log.AppLogger;
import io.reactivex.Flowable;

import io.reactivex.disposables.Disposable;

import io.reactivex.android.schedulers.AndroidSchedulers;

import org.reactivestreams.Publisher;

public class TimerTextView extends AppCompatTextView {

    private long remainingSeconds;
    private Disposable timerSubscription;

    public TimerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setActualDuration(long seconds) {
        this.remainingSeconds = seconds;
    }

    // Returns null if the timer is already running.
    public Disposable startTimer() {
        if (timerSubscription == null) {
            // The first tick fires at once, so a duration of 3 shows 2, 1 and 0 one second apart,
            // and the -1 tick then cancels. Ticks the main thread cannot take are dropped.
            timerSubscription = Flowable.interval(0L, 1000L, TimeUnit.MILLISECONDS)
                .onBackpressureDrop()
                .flatMap(ttl -> createCounterStream((Long) ttl))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(ttl -> setValue((Long) ttl),
                    error -> AppLogger.getInstance().logException((Throwable) error));
            return timerSubscription;
        }

        return null;
    }

    private void cancelTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            timerSubscription = null;
        }
    }

    /**
     * The tick number is not used; defer makes each tick call getCounter afresh.
     */
    private Flowable createCounterStream(long iterations) {
        return Flowable.defer(this::createCounterSource);
    }

    private Publisher createCounterSource() {
        return Flowable.fromCallable(this::getCounter);
    }

    /**
     * Runs on the interval's scheduler rather than the main thread, and changes the count that
     * setActualDuration also writes.
     */
    private long getCounter() {
        remainingSeconds--;
        return remainingSeconds;
    }

    private void setValue(long value) {
        if (value >= 0) {
            setText(String.valueOf(value));
        } else {
            cancelTimer();
        }
    }
}
