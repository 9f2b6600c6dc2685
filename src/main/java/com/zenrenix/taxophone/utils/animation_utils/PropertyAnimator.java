/*
 * Animates one int-valued property of a view (a margin, height, width or alpha) between two values
 * using a ValueAnimator, and listens for that animator's own start and end. animateForward and
 * animateBackward build a new ValueAnimator for each run. While a run is in progress, they only
 * record the requested direction, and onAnimationEnd then starts the opposite run if one was asked
 * for. cancel clears that request, so a cancelled run does not chain.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Implements Animator.AnimatorListener so it can register itself on each ValueAnimator it builds.
 */
public class PropertyAnimator implements Animator.AnimatorListener {
    public interface StartListener {
        void start();
    }

    /**
     * The two default methods forward to onFinished, so an implementation only needs onFinished.
     */
    public interface EndListener {
        void onFinished();

        // Callers also report the end under these two names.
        default void onAnimationEnd() {
            onFinished();
        }

        default void onEnd() {
            onFinished();
        }
    }

    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();

    private final View view;
    private final ViewAnimationUtils.AnimatedProperty property;
    private final int fromValue;
    private final int toValue;
    private final int duration;
    private ValueAnimator valueAnimator;
    private Interpolator interpolator;
    private StartListener startListener;
    private EndListener endListener;
    private boolean forward = true;
    /**
     * Set true in onAnimationStart and false in onAnimationEnd. While it is true, forward and
     * backward calls only update requestedState.
     */
    private boolean running;

    /**
     * The direction of the run that is in progress or finished last.
     */
    private AnimationState currentState;
    /**
     * The direction asked for most recently. It is null after cancel, which stops onAnimationEnd
     * from chaining another run.
     */
    private AnimationState requestedState;

    public enum AnimationState {
        ANIMATED,   // анимация прямого хода
        REVERSED    // анимация обратного хода
    }

    /**
     * Применяет анимационное значение к соответствующему свойству view
     *
     * @param value текущее значение анимации
     */
    private void applyValue(float value) {
        // The view's layout params must be MarginLayoutParams, even for ALPHA. Otherwise a tick
        // changes nothing.
        if (view == null)
            return;

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();

        if (layoutParams == null)
            return;

        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {

            ViewGroup.MarginLayoutParams marginParams = (ViewGroup.MarginLayoutParams) layoutParams;

            if (this.property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_TOP)) {
                marginParams.topMargin = Math.round(value);
            } else if (this.property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM)) {
                marginParams.bottomMargin = Math.round(value);
            } else if (this.property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT)) {
                marginParams.leftMargin = Math.round(value);
            } else if (this.property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_RIGHT)) {
                marginParams.rightMargin = Math.round(value);
            } else if (this.property.equals(ViewAnimationUtils.AnimatedProperty.HEIGHT)) {
                marginParams.height = Math.round(value);
            } else if (this.property.equals(ViewAnimationUtils.AnimatedProperty.WIDTH)) {
                marginParams.width = Math.round(value);
            } else if (this.property.equals(ViewAnimationUtils.AnimatedProperty.ALPHA)) {
                view.setAlpha(value);
            }
            // Asks for a new layout after every tick so margin and size changes take effect.
            view.requestLayout();
        }
    }

    private void onUpdate(ValueAnimator valueAnimator) {
        applyValue((float) valueAnimator.getAnimatedValue());
    }

    /**
     * Identical to onUpdate. Each direction registers its own method reference.
     */
    private void onReverseUpdate(ValueAnimator valueAnimator) {
        applyValue((float) valueAnimator.getAnimatedValue());
    }

    /**
     * Starts the animation forward, as animateForward does.
     */
    public void start() {
        animateForward();
    }

    /**
     * Запускает анимацию в прямом направлении установки данного свойства из {@code fromValue} в {@code toValue}.
     */
    public void animateForward() {
        if (!running) {
            forward = true;
            currentState = AnimationState.ANIMATED;
            // Each run gets a fresh ValueAnimator, so listeners from earlier runs are not reused.
            valueAnimator = ValueAnimator.ofFloat(fromValue, toValue);
            valueAnimator.setDuration(duration);
            // Falls back to linear timing when no interpolator has been set.
            valueAnimator.setInterpolator(interpolator == null ? LINEAR_INTERPOLATOR : interpolator);
            valueAnimator.addUpdateListener(this::onUpdate);
            valueAnimator.addListener(this);
            valueAnimator.start();
        }
        requestedState = AnimationState.ANIMATED;
    }

    /**
     * Запускает анимацию в обратном направлении от {@code toValue} в {@code fromValue}.
     */
    public void animateBackward() {
        if (!running) {
            forward = false;
            currentState = AnimationState.REVERSED;
            valueAnimator = ValueAnimator.ofFloat(toValue, fromValue);
            // A backward run takes three quarters of the duration and always uses linear timing.
            // For example, 200 ms becomes 150 ms.
            valueAnimator.setDuration((int) (duration * 0.75));
            valueAnimator.setInterpolator(LINEAR_INTERPOLATOR);
            valueAnimator.addUpdateListener(this::onReverseUpdate);
            valueAnimator.addListener(this);
            valueAnimator.start();
        }
        requestedState = AnimationState.REVERSED;
    }

    /**
     * Возвращает читаемое имя переданного layout
     *
     * @param layout view layout
     * @return читаемое имя
     */
    public String getViewName(View layout) {

        // The framework uses -1 (View.NO_ID) for a view without an id.
        if (layout.getId() == -1)
            return "no-id";

        // Strips the application's id prefix from the full resource name, leaving only the short
        // id.
        return layout
                .getResources()
                .getResourceName(layout.getId())
                .replace("ru.zenrenix.tmtaxicaller:id/", "");
    }

    /**
     * Устанавливает слушатель окончания анимации
     *
     * @param endListener слушатель
     */
    public void setEndListener(EndListener endListener) {
        this.endListener = endListener;
    }

    /**
     * Устанавливает интерполятор анимации
     *
     * @param interpolator интерполятор движения
     */
    public void setInterpolator(Interpolator interpolator) {
        this.interpolator = interpolator;
    }

    /**
     * Устанавливает слушатель начала анимации
     *
     * @param startListener слушатель
     */
    public void setStartListener(StartListener startListener) {
        this.startListener = startListener;
    }

    /**
     * Отменяет анимацию
     */
    public void cancel() {
        // A ValueAnimator that is cancelled still reports onAnimationEnd, so endListener fires
        // once more, but with requestedState null no run chains.
        if (valueAnimator != null && valueAnimator.isRunning()) {
            requestedState = null;
            valueAnimator.cancel();
        }
    }

    /**
     * Package-private, so this class can only be constructed from within this package.
     */
    PropertyAnimator(View v, ViewAnimationUtils.AnimatedProperty property, int fromValue, int toValue, int duration) {
        this.view = v;
        this.property = property;
        this.fromValue = fromValue;
        this.toValue = toValue;
        this.duration = duration;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        running = true;
        if (startListener != null) {
            startListener.start();
        }
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        running = false;
        // Fires at the end of every run, including each leg of a chained reversal and a cancelled
        // run.
        if (endListener != null) {
            endListener.onFinished();
        }
        // Starts the opposite run when the direction was changed mid-run. For example, calling
        // animateBackward during a forward run produces a backward run as soon as the forward one
        // ends.
        if (currentState.equals(AnimationState.ANIMATED) &&
                requestedState != null &&
                requestedState.equals(AnimationState.REVERSED)) {
            animateBackward();
        } else if ((currentState.equals(AnimationState.REVERSED) &&
                requestedState != null &&
                requestedState.equals(AnimationState.ANIMATED))) {
            animateForward();
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Property ");

        // Prints the property name, the view's class and short id when a view is set, and both end
        // values.
        if (property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_TOP))
            sb.append("MARGIN_TOP");
        else if (property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_BOTTOM))
            sb.append("MARGIN_BOTTOM");
        else if (property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_LEFT))
            sb.append("MARGIN_LEFT");
        else if (property.equals(ViewAnimationUtils.AnimatedProperty.MARGIN_RIGHT))
            sb.append("MARGIN_RIGHT");
        else if (property.equals(ViewAnimationUtils.AnimatedProperty.HEIGHT))
            sb.append("HEIGHT");
        else if (property.equals(ViewAnimationUtils.AnimatedProperty.WIDTH))
            sb.append("WIDTH");
        else if (property.equals(ViewAnimationUtils.AnimatedProperty.ALPHA))
            sb.append("ALPHA");

        if (view != null) {
            sb.append(" view ")
                    .append(view.getClass().getSimpleName())
                    .append(" id ")
                    .append(getViewName(view));

        }

        sb.append(" fromValue ").append(fromValue)
                .append(" toValue ").append(toValue);

        return sb.toString();
    }
}
