/*
 * Shows the combined-order waiting message followed by a coloured elapsed-time suffix from
 * DepartureTimeManager, and rebuilds it once per second. startTimer sets up an Rx interval; on
 * each tick a new Spannable is built and delivered to the text view on the main thread, and
 * stopTimer disposes the interval. timerSubscription is the only running state: non-null means the
 * timer is running. stopTimer resets it to null so the timer can be started again.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import app.departure.DepartureTimeManager;

import com.zenrenix.taxophone.R;

import java.util.concurrent.TimeUnit;

import io.reactivex.Observable;

import app.log.AppLogger;

import io.reactivex.android.schedulers.AndroidSchedulers;

import io.reactivex.disposables.Disposable;

import io.reactivex.ObservableSource;

import app.widget.OverScrollContainer;

/**
 * Кастомная вьюшка, которая раз в секунду обновляет сообщение об ожидании комбинированного заказа
 */
public class CombinedMessageTimerView extends OverScrollContainer {

    private TextView messageView;
    private Disposable timerSubscription;

    public CombinedMessageTimerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        inflateLayout();
    }

    @Override
    protected void onAttached() {
        // просто для наследования
    }

    public boolean isTimerRunning() {
        return timerSubscription != null;
    }

    public void startTimer() {
        // This guard makes repeated starts do nothing instead of adding a second interval.
        if (timerSubscription == null) {
            // With an initial delay of 0 the interval emits at once and then every second, so the
            // message appears without waiting. DROP discards ticks the downstream has not
            // requested, and observeOn moves setText onto the main thread.
            timerSubscription = Observable.interval(0L, 1L, TimeUnit.SECONDS)
                    .toFlowable(io.reactivex.BackpressureStrategy.DROP).toObservable()
                    .flatMap(this::createMessageUpdates)
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::showMessage, AppLogger.getInstance()::logException);
        }
    }

    public void stopTimer() {
        if (timerSubscription != null) {
            timerSubscription.dispose();
            // Setting the field to null makes isTimerRunning return false and lets startTimer
            // subscribe again.
            timerSubscription = null;
        }
    }

    private Spannable getAutoSearchMessage() {
        return buildMessageSpan(getCurrentMessage(), getTimeSuffix());
    }

    private String getCurrentMessage() {
        return getContext().getString(R.string.waiting_for_combined_order);
    }

    private String getTimeSuffix() {
        return DepartureTimeManager.getInstance().getElapsedTimeText();
    }

    private Observable<Spannable> createMessageUpdates(Long tick) {
        // defer together with fromCallable builds the message anew on each tick, so the time
        // suffix is read at that moment.
        return Observable.defer(this::createAutoSearchMessage);
    }

    private ObservableSource<Spannable> createAutoSearchMessage() {
        return Observable.fromCallable(this::getAutoSearchMessage);
    }

    private Spannable buildMessageSpan(String message, String timeSuffix) {
        // If either part is empty there is nothing to colour, so only the message is returned.
        if (message.isEmpty() || timeSuffix.isEmpty()) {
            return new SpannableString(message);
        }

        String fullMessage = message + timeSuffix;
        Spannable span = new SpannableString(fullMessage);
        // The colour covers only the suffix. Example: an 8-character message plus a 5-character
        // suffix gives 13 characters, and the span runs from 8 to 13.
        span.setSpan(
                new ForegroundColorSpan(
                        ContextCompat.getColor(getContext(), R.color.order_history_text_color)
                ),
                fullMessage.length() - timeSuffix.length(),
                fullMessage.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );
        return span;
    }

    private void inflateLayout() {
        LayoutInflater.from(getContext())
                .inflate(R.layout.layout_combined_message_timer, this, true);
        bindViews();
    }

    private void bindViews() {
        messageView = findViewById(R.id.combined_message_text);
    }

    private void showMessage(Spannable message) {
        // messageView is null when the layout lacks combined_message_text, and then each update is
        // dropped.
        if (messageView != null) {
            messageView.setText(message, TextView.BufferType.SPANNABLE);
        }
    }
}
