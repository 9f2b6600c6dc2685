package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zenrenix.taxophone.ui.orders_history.views.OrdersHistoryTransporterInfoView;

import app.util3.DisplayUtils;

/**
 * Анимация показа и скрытия двух связанных видов.<br/>
 * В зависимости от высоты первого вида регулирует отображение отступа в нём.
 */
public class PairHeightAnimator {
    /**
     * All animations in this class share this length in milliseconds, so the height and alpha
     * changes of both views finish together.
     */
    private final int duration = 200;
    @NonNull
    private final View firstView;
    @NonNull
    private final View secondView;

    public PairHeightAnimator(@NonNull View firstView, @NonNull View secondView) {
        this.firstView = firstView;
        this.secondView = secondView;
    }

    /**
     * Плавно скрывает первый и второй виды, а также дополнительный вид, если он передан,
     * анимируя их прозрачность и сжимая первый вид по высоте.
     *
     * @param spacing Дополнительный вид, может быть {@code null}
     * @param endListener Колбэк, вызываемый по завершении анимации высоты
     */
    public void animateHide(@Nullable View spacing, @Nullable PropertyAnimator.EndListener endListener) {
        AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

        // Starts from the current laid-out height, so a view that is still being measured (height
        // 0) collapses with no visible motion.
        PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(firstView, ViewAnimationUtils.AnimatedProperty.HEIGHT, firstView.getHeight(), 0, duration);
        animator1.setEndListener(endListener);
        animator1.setInterpolator(accelerateInterpolator);

        PropertyAnimator alphaAnimator1 = ViewAnimationUtils.createAnimator(firstView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);
        alphaAnimator1.setInterpolator(accelerateInterpolator);
        // Once the fade ends, the view becomes GONE and its alpha returns to 1, so a later show
        // starts from a known state.
        alphaAnimator1.setEndListener(this::hideFirstView);

        PropertyAnimator alphaAnimator2 = ViewAnimationUtils.createAnimator(secondView, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);
        alphaAnimator2.setInterpolator(accelerateInterpolator);
        alphaAnimator2.setEndListener(this::hideSecondView);

        PropertyAnimator spacingAnimator = null;
        if (spacing != null) {
            spacingAnimator = ViewAnimationUtils.createAnimator(spacing, ViewAnimationUtils.AnimatedProperty.ALPHA, 1, 0, duration);
            spacingAnimator.setInterpolator(accelerateInterpolator);
            spacingAnimator.setEndListener(() -> hideView(spacing));
        }

        animator1.start();
        alphaAnimator1.start();
        alphaAnimator2.start();

        if (spacingAnimator != null) {
            spacingAnimator.start();
        }
    }

    /**
     * Плавно показывает первый и второй виды, а также дополнительный вид, если он передан,
     * анимируя их прозрачность и расширяя первый вид до измеренной высоты,
     * но не более 75% высоты экрана.
     *
     * @param spacing Дополнительный вид, может быть {@code null}
     * @param endListener Колбэк, вызываемый по завершении анимации высоты
     */
    public void animateShow(@Nullable View spacing,
                            int spacingHeight,
                            @Nullable PropertyAnimator.EndListener endListener) {
        // Wrap-content height must be set before the measurement in isExceedingLimit and
        // computeMaxHeight, or they would measure the collapsed size.
        ViewAnimationUtils.setWrapContentHeight(firstView);
        // Alpha is set to 0 before the view becomes VISIBLE, so it does not flash at full opacity
        // for a frame.
        firstView.setAlpha(0);
        firstView.setVisibility(View.VISIBLE);

        AccelerateInterpolator accelerateInterpolator = new AccelerateInterpolator();

        // If the content is taller than 75% of the screen, the inner space is hidden; otherwise it
        // is shown.
        boolean isSpacingNeeded = isExceedingLimit();
        ((OrdersHistoryTransporterInfoView)firstView).setSpaceVisible(!isSpacingNeeded);

        secondView.setAlpha(0);

        if (spacing != null) {
            spacing.setAlpha(0);
        }

        secondView.setVisibility(View.VISIBLE);
        if (spacing != null) {
            spacing.setVisibility(View.VISIBLE);
        }

        // The height grows from 0 to the measured height, capped at 75% of the screen. For a 2000
        // px screen the cap is 1500 px.
        PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(firstView, ViewAnimationUtils.AnimatedProperty.HEIGHT, 0, computeMaxHeight(), duration);
        animator1.setEndListener(endListener);
        animator1.setInterpolator(accelerateInterpolator);

        PropertyAnimator alphaAnimator1 = ViewAnimationUtils.createAnimator(secondView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);
        alphaAnimator1.setInterpolator(accelerateInterpolator);

        PropertyAnimator alphaAnimator2 = ViewAnimationUtils.createAnimator(firstView, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);
        alphaAnimator2.setInterpolator(accelerateInterpolator);

        PropertyAnimator spacingAnimator = null;
        if (spacing != null) {
            spacingAnimator = ViewAnimationUtils.createAnimator(spacing, ViewAnimationUtils.AnimatedProperty.ALPHA, 0, 1, duration);
            spacingAnimator.setInterpolator(accelerateInterpolator);
        }

        animator1.start();
        alphaAnimator1.start();
        alphaAnimator2.start();

        if (spacingAnimator != null) {
            spacingAnimator.start();
        }
    }

    private void hideFirstView() {
        firstView.setVisibility(View.GONE);
        firstView.setAlpha(1f);
    }

    private void hideSecondView() {
        secondView.setVisibility(View.GONE);
        secondView.setAlpha(1f);
    }

    private static void hideView(View view) {
        view.setVisibility(View.GONE);
        view.setAlpha(1f);
    }

    /**
     * Возвращает максимальную высоту первого вида в пикселях.
     * Если измеренная высота не больше 75% высоты экрана, возвращает измеренное значение,
     * иначе - 75% высоты экрана.
     *
     * @return Максимальная высота первого вида
     */
    private int computeMaxHeight() {
        // Example: a screen height of 1920 gives a limit of 1440. A view measured at 1600 returns
        // 1440, and one measured at 1200 returns 1200.
        float screenHeight = DisplayUtils.getScreenHeight();
        int measuredHeight = measureViewHeight(firstView);
        float limit = screenHeight * 0.75f;
        if (measuredHeight > limit) {
            return (int) limit;
        }
        return measuredHeight;
    }

    /**
     * Проверяет, превышает ли высота первого измеряемого вида 75% высоты экрана.
     *
     * @return {@code true}, если высота первого вида больше 75% высоты экрана, иначе {@code false}
     */
    private boolean isExceedingLimit() {
        int heightViewOne = measureViewHeight(firstView);
        float screenHeight = DisplayUtils.getScreenHeight();
        float limit = screenHeight * 0.75f;
        return heightViewOne > limit;
    }

    /**
     * Измеряет высоту указанного вида по доступной ширине родителя (или до 3000 пикселей,
     * если родитель ещё не размечен) с ограничением высоты в 3000 пикселей.
     *
     * @param view Вид для измерения высоты
     * @return Измеренная высота вида или 0, если вид равен null
     */
    public int measureViewHeight(View view) {
        if (view != null) {
            // The width is limited by the space the parent offers, so wrapping content is measured
            // at its real width. AT_MOST 3000 on the height lets the view size itself up to 3000 px.
            // Any content taller than that is reported as 3000.
            int widthLimit = 3000;
            if (view.getParent() instanceof View && ((View) view.getParent()).getWidth() > 0) {
                View parent = (View) view.getParent();
                widthLimit = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
                if (view.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                    widthLimit -= lp.leftMargin + lp.rightMargin;
                }
                widthLimit = Math.max(widthLimit, 0);
            }
            view.measure(
                    View.MeasureSpec.makeMeasureSpec(widthLimit, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(3000, View.MeasureSpec.AT_MOST)
            );
            return view.getMeasuredHeight();
        }
        return 0;
    }
}
