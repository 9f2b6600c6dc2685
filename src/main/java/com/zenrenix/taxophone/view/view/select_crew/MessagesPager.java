/*
 * Shows rotating status messages during a crew search and keeps the shown one updated with an
 * elapsed-time suffix. The container's first child is the shown message and its second child the
 * incoming one. showNextMessage fills the second and hands the first to a TextItemAnimator. The
 * animator callbacks stop the once-a-second refresh when a swap starts and restart it when the
 * swap ends. Each tick rebuilds the text from the current view's tag or text plus a colored time
 * suffix, and sets it on the main thread.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import app.departure.DepartureTimeManager;
import app.log.AppLogger;
import app.order.OrderController;
import io.reactivex.Flowable;
import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.animation_utils.TextItemAnimator;
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils;

import java.util.concurrent.TimeUnit;

public class MessagesPager extends OverScrollContainer {

    @Keep
    public enum MessageType {
        LOOKING_FOR_NEAREST_DRIVERS,
        CHECKING_FOR_FREE_TIME,
        WAITING_FOR_ANSWER,
        SELECTING_DRIVERS,
        DRIVERS_LOOKING_ORDER;

        /**
         * Maps a stored number to a type in declaration order, 0 through 4. Any other value,
         * negative ones included, falls back to LOOKING_FOR_NEAREST_DRIVERS.
         */
        public static MessageType fromInt(int messageId) {
            switch (messageId) {
                case 0:
                default:
                    return LOOKING_FOR_NEAREST_DRIVERS;
                case 1:
                    return CHECKING_FOR_FREE_TIME;
                case 2:
                    return WAITING_FOR_ANSWER;
                case 3:
                    return SELECTING_DRIVERS;
                case 4:
                    return DRIVERS_LOOKING_ORDER;
            }
        }
    }

    private LinearLayout messagesContainer;
    private TextItemAnimator animator;
    /**
     * Non-null while the per-second refresh is subscribed. startAutoSearch and stopAutoSearch use
     * null as the running flag, so repeated starts do not stack subscriptions.
     */
    private io.reactivex.disposables.Disposable searchSubscription;

    public MessagesPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        initLayout();
    }

    private TextItemAnimator.AnimationCallback getAnimationListener() {
        // Ties the refresh timer to each message swap: the refresh is stopped when the swap begins
        // and started again when it ends.
        return new TextItemAnimator.AnimationCallback() {
            @Override
            public void onStart() {
                stopAutoSearch();
            }

            @Override
            public void onEnd() {
                startAutoSearch();
            }
        };
    }

    private Spannable getAutoSearchMessage() {
        String timeLabel = getTimeSuffix();
        return buildSuffixedMessage(getCurrentMessage(), timeLabel);
    }

    private String getCurrentMessage() {
        TextView view = getCurrentView();
        if (view != null) {
            String message;
            // The tag holds the bare message given to showNextMessage. The shown text may already
            // end with a time suffix from an earlier tick.
            if (view.getTag() != null) {
                message = view.getTag().toString();
            } else {
                message = view.getText().toString();
            }
            // An empty tag or text counts as no message, so the default string is used instead.
            if (!message.isEmpty()) {
                return message;
            }
        }
        return getDefaultMessage();
    }

    @Override
    protected void onAttached() {

    }

    private TextView getCurrentView() {
        // Child 0 is read as the shown message and child 1 as the next one. Both casts assume the
        // layout's children are TextViews.
        return (TextView) messagesContainer.getChildAt(0);
    }

    private String getDefaultMessage() {
        String message;
        // The choice is made again on every tick, so the default can switch between the two
        // strings while the refresh runs.
        if (OrderController.getInstance().isSuggestedCrewOk()) {
            message = getResources().getString(R.string.suggested_crew_msg);
        } else {
            message = getResources().getString(R.string.order_list_state_auto_search);
        }
        return message;
    }

    private TextView getNextView() {
        return (TextView) messagesContainer.getChildAt(1);
    }

    private Flowable createMessageSource(long tick) {
        // defer makes each tick build a new fromCallable source, so the message and the elapsed
        // time are read fresh every second.
        return Flowable.defer(this::createAutoSearchSource);
    }

    private String getTimeSuffix() {
        return DepartureTimeManager.getInstance().getElapsedTimeText();
    }

    private Spannable buildSuffixedMessage(String message, String suffix) {
        // The suffix is colored only when both parts are non-empty; otherwise the message comes
        // back plain. Example: "Searching" (9 chars) plus " 01:05" (6 chars) gives 15 chars, with
        // the color span over indices 9 to 15.
        if (!message.isEmpty() && !suffix.isEmpty()) {
            String fullText = message + suffix;
            Spannable span = new SpannableString(fullText);
            span.setSpan(
                    new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.order_history_text_color)),
                    fullText.length() - suffix.length(),
                    fullText.length(),
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            );
            return span;
        } else {
            return new SpannableString(message);
        }
    }

    private org.reactivestreams.Publisher createAutoSearchSource() {
        return Flowable.fromCallable(this::getAutoSearchMessage);
    }

    private void swapMessages() {
        animator.animateItem(getCurrentView(), messagesContainer);
    }

    private void initLayout() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_message_pager, this, true);
        // The callback built here is what links each animated swap to the refresh timer.
        animator = new TextItemAnimator(
                new AccelerateInterpolator(),
                100,
                200,
                getAnimationListener()
        );
        findContainer();
    }

    private void findContainer() {
        messagesContainer = findViewById(R.id.messages_container);
        // Sizes the container to three pager rows. A dimension of 40.7px is truncated to 40 and
        // gives 120px.
        setupContainerHeight();
    }

    private void startAutoSearch() {
        // The null check ignores a start while a subscription exists. onBackpressureDrop discards
        // ticks the downstream has not requested instead of queueing them.
        if (searchSubscription == null) {
            // Rebuilds the current message with a fresh time suffix every second
            Flowable source = Flowable.interval(0L, 1L, TimeUnit.SECONDS)
                    .onBackpressureDrop()
                    .flatMap(this::createMessageSource)
                    .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
            AppLogger logger = AppLogger.getInstance();
            // An error is logged and ends the stream. The field keeps the disposed subscription
            // until stopAutoSearch nulls it, and only then can startAutoSearch subscribe again.
            searchSubscription = source.subscribe(
                    item -> setCurrentMessageText((Spannable) item),
                    error -> logger.logException((Throwable) error)
            );
        }
    }

    public void stopAutoSearch() {
        if (searchSubscription != null) {
            // Disposing ends the ticks, and nulling the field lets the next startAutoSearch
            // subscribe anew.
            searchSubscription.dispose();
            searchSubscription = null;
        }
    }

    public void showNextMessage(String message) {
        TextView view = getNextView();
        view.setText(message);
        // The text is what shows during the swap. The tag keeps the bare message so that later
        // ticks append the time to it rather than to an earlier suffix.
        view.setTag(message);
        swapMessages();
    }

    private void setCurrentMessageText(Spannable text) {
        TextView current = getCurrentView();
        if (current != null) {
            // SPANNABLE keeps the color span on the suffix.
            current.setText(text, TextView.BufferType.SPANNABLE);
        }
    }

    public String getMessageText(MessageType type) {
        // Resolves each type to its string resource at call time, so the current locale applies.
        switch (type) {
            case LOOKING_FOR_NEAREST_DRIVERS:
                return getContext().getString(R.string.looking_for_nearest_drivers);
            case CHECKING_FOR_FREE_TIME:
                return getContext().getString(R.string.checking_for_free_time);
            case WAITING_FOR_ANSWER:
                return getContext().getString(R.string.waiting_for_answer);
            case SELECTING_DRIVERS:
                return getContext().getString(R.string.selecting_drivers);
            case DRIVERS_LOOKING_ORDER:
                return getContext().getString(R.string.drivers_looking_order);
            default:
                return null;
        }
    }

    private void setupContainerHeight() {
        int pagerHeight = (int) getContext().getResources().getDimension(R.dimen.animated_pager_view_height);
        ViewAnimationUtils.setViewHeight(messagesContainer, pagerHeight * 3);
    }

    public void applySmallMargins() {
        int childCount = messagesContainer.getChildCount();
        // Replaces only the bottom padding of each child with the small margin dimension and keeps
        // the other three values. Layout is requested once after the loop, and only when there are
        // children.
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = messagesContainer.getChildAt(i);
                if (child != null) {
                    child.setPaddingRelative(
                            child.getPaddingLeft(),
                            child.getPaddingTop(),
                            child.getPaddingRight(),
                            (int) (getContext().getResources().getDimension(R.dimen.small_margin))
                    );
                }
            }
            requestLayout();
        }
    }

    /**
     * Same steps as applySmallMargins, but with the micro margin dimension.
     */
    public void applyMicroMargins() {
        int childCount = messagesContainer.getChildCount();
        if (childCount > 0) {
            for (int i = 0; i < childCount; i++) {
                View child = messagesContainer.getChildAt(i);
                if (child != null) {
                    child.setPaddingRelative(
                            child.getPaddingLeft(),
                            child.getPaddingTop(),
                            child.getPaddingRight(),
                            (int) (getContext().getResources().getDimension(R.dimen.micro_margin))
                    );
                }
            }
            requestLayout();
        }
    }

}
