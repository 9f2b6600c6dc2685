/*
 * Custom on/off switch built from track, thumb and touch-area views, with a four-value State
 * combining checked and enabled. onAttached turns the state into visuals: it reapplies
 * backgrounds, tints the track and snaps the thumb through TaxophoneSwitchAnimator. A touch on the
 * touch area either toggles as a tap with an animation or is forwarded to the animator as a drag.
 * Both paths end by committing the new state, redrawing and notifying the CheckedChangeListener.
 * setChecked and setEnabled change one half of the state and redraw without notifying.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;
import com.zenrenix.taxophone.utils.animation_utils.TaxophoneSwitchAnimator;

import app.widget.OverScrollContainer;

public class TaxophoneSwitchView extends OverScrollContainer {

    private View trackView;
    private View thumbView;
    private View touchView;

    private CheckedChangeListener checkedChangeListener;

    //Анимация перемещения ползунка
    private TaxophoneSwitchAnimator animator;

    //Запрещает повторное переключение, пока не завершилось текущее
    private boolean readyToToggle = true;
    /**
     * Set by the first move event and cleared on up or cancel, so any gesture with a move counts
     * as a drag, not a tap.
     */
    private boolean dragging;
    /**
     * Copy of the down event, kept until the first move so the animator also receives the
     * gesture's start. obtain makes a copy, so the original event can be recycled by the
     * framework.
     */
    private MotionEvent dragEvent;

    private void setupTouchListener() {
        touchView.setOnTouchListener((v, ev) -> handleTouch(v, ev));
    }

    private void notifyCheckedChanged(boolean newValue) {
        if (checkedChangeListener != null) {
            checkedChangeListener.onCheckedChanged(newValue);
        }
    }

    private void initViews() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_taxophone_switch_view, this, true);

        findViews();

        // The animator needs both views plus the thumb dimension, truncated to whole pixels.
        animator = new TaxophoneSwitchAnimator(trackView, thumbView, (int) getContext().getResources().getDimension(R.dimen.taxophone_switch_thumb_thumb));

        // Draws the initial unchecked-enabled state. This must come after the animator is created,
        // because onAttached calls it.
        onAttached();
        setupTouchListener();
    }

    private void findViews() {
        trackView = findViewById(R.id.track);
        thumbView = findViewById(R.id.thumb);
        touchView = findViewById(R.id.touchable);
    }


    //Состояние
    @Keep
    private enum State {
        CHECKED_ENABLED,
        CHECKED_DISABLED,
        UNCHECKED_ENABLED,
        UNCHECKED_DISABLED
    }

    private State state = State.UNCHECKED_ENABLED;

    /**
     * Completion callback for a tap animation: commits the state, redraws, notifies, and only then
     * allows the next toggle.
     */
    private void animateToUnchecked() {
        state = State.UNCHECKED_ENABLED;
        onAttached();
        notifyCheckedChanged(false);
        readyToToggle = true;
    }

    private void animateToChecked() {
        state = State.CHECKED_ENABLED;
        onAttached();
        notifyCheckedChanged(true);
        readyToToggle = true;
    }

    private boolean handleTouch(View touchable, MotionEvent ev) {
        int action = ev.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            dragEvent = MotionEvent.obtain(ev);
        } else if (action == MotionEvent.ACTION_MOVE) {
            dragging = true;

            if (dragEvent != null) {
                // The stored down event is replayed once, before the first move, and then dropped
                // so it is not sent again.
                animator.onTouchEvent(dragEvent, getDragFinishListener());
                dragEvent = null;
            }
            animator.onTouchEvent(ev, getDragFinishListener());
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // A tap toggles only on ACTION_UP, with no drag, no toggle in progress and an enabled
            // state. A cancel never toggles.
            if (readyToToggle && !dragging && action == MotionEvent.ACTION_UP && isEnabled()) {
                // Blocks further taps until the animation callback sets the flag back.
                readyToToggle = false;
                if (isCheckedState()) {
                    animator.animateToUnchecked(() -> animateToUnchecked());
                } else {
                    animator.animateToChecked(() -> animateToChecked());
                }
            }

            if (dragging) {
                // Up or cancel reaches the animator only for drags, so it can finish the drag
                // through the listener.
                animator.onTouchEvent(ev, getDragFinishListener());
            }

            dragEvent = null;
            dragging = false;
        }
        // The event is always consumed, so later events of the same gesture keep arriving here.
        return true;
    }

    /**
     * Builds a new listener on each call. The finish callbacks commit an enabled checked or
     * unchecked state, re-allow toggling, redraw and notify. The drag-start callback blocks taps.
     */
    private DragFinishListener getDragFinishListener() {
        return new DragFinishListener() {
            @Override
            public void onFinishToChecked() {
                state = State.CHECKED_ENABLED;
                readyToToggle = true;
                onAttached();
                notifyCheckedChanged(true);
            }

            @Override
            public void onFinishToUnchecked() {
                state = State.UNCHECKED_ENABLED;
                readyToToggle = true;
                onAttached();
                notifyCheckedChanged(false);
            }

            @Override
            public void onStartDrag() {
                readyToToggle = false;
            }
        };
    }

    private void setTrackColor(View targetView, int color) {
        GradientDrawable targetDrawable = (GradientDrawable) targetView.getBackground();
        if (targetDrawable != null) {
            // The cast requires a GradientDrawable background. mutate keeps the color change from
            // spreading to other views that share the same drawable state.
            targetDrawable.mutate();
            targetDrawable.setColor(color);
        }
    }

    @Override
    public void onAttached() {
        switch (state){
            case CHECKED_ENABLED:{
                // Every branch reapplies both backgrounds before tinting. Checked states call
                // snapToEnd and unchecked states call snapToStart, each with no callback.
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
                setTrackColor(trackView, accentColor);
                animator.snapToEnd(null);
                break;
            }
            case CHECKED_DISABLED:{
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                int accentColor = ContextCompat.getColor(getContext(), R.color.accent);
                // A disabled checked track uses the accent color at partial alpha: (int)(0.2f *
                // 255) = 51 out of 255.
                setTrackColor(trackView, androidx.core.graphics.ColorUtils.setAlphaComponent(accentColor, (int) (0.2f * 255)));
                animator.snapToEnd(null);
                break;
            }

            case UNCHECKED_ENABLED:{
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                setTrackColor(trackView, ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color));
                animator.snapToStart(null);
                break;
            }

            case UNCHECKED_DISABLED:{
                thumbView.setBackgroundResource(R.drawable.taxophone_switch_thumb);
                trackView.setBackgroundResource(R.drawable.taxophone_switch_track);
                setTrackColor(trackView, ContextCompat.getColor(getContext(), R.color.custom_switch_shadow_color_disabled));
                animator.snapToStart(null);
                break;
            }
        }
    }

 // Доступ к состоянию
    public boolean isCheckedState(){
        // True for both checked states, whether enabled or not.
        return (state == State.CHECKED_ENABLED || state == State.CHECKED_DISABLED);
    }

    //Конструктор
    public TaxophoneSwitchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews();
    }

    // Включение и выбор
    @Override
    public boolean isEnabled(){
        // Read from the switch state, not from View's own enabled flag; handleTouch relies on this
        // to decide whether a tap toggles.
        return (state == State.CHECKED_ENABLED || state == State.UNCHECKED_ENABLED);
    }

    /**
     * Keeps the enabled half of the state. Passing the current value only redraws, and the
     * listener is not notified.
     */
    public void setChecked(boolean checked){
        if(checked){
            if(state == State.UNCHECKED_ENABLED) state = State.CHECKED_ENABLED;
            else if(state == State.UNCHECKED_DISABLED) state = State.CHECKED_DISABLED;
        } else {
            if(state == State.CHECKED_ENABLED) state = State.UNCHECKED_ENABLED;
            else if(state == State.CHECKED_DISABLED) state = State.UNCHECKED_DISABLED;
        }
        onAttached();
    }

    @Override
    public void setClickable(boolean clickable){
        // Clickability maps directly onto the enabled half of the state.
        setEnabled(clickable);
    }

    @Override
    public void setEnabled(boolean enabled){
        // super.setEnabled is not called, so only the switch state and its colors change.
        if(enabled){
            if(state == State.CHECKED_DISABLED) state = State.CHECKED_ENABLED;
            else if(state == State.UNCHECKED_DISABLED) state = State.UNCHECKED_ENABLED;
        } else {
            if(state == State.CHECKED_ENABLED) state = State.CHECKED_DISABLED;
            else if(state == State.UNCHECKED_ENABLED) state = State.UNCHECKED_DISABLED;
        }
        onAttached();
    }


    @Keep
    public interface CheckedChangeListener {
        void onCheckedChanged(boolean checked);
    }

    public void setOnCheckedChangeListener(CheckedChangeListener listener) {
        checkedChangeListener = listener;
    }

    @Keep
    public interface DragFinishListener {
        void onFinishToChecked();

        void onFinishToUnchecked();

        void onStartDrag();
    }

}
