/*
 * Sets a view's height to a target value, either through a 150 ms animation paired with a fade or
 * at once through its layout params, and reports completion to an optional listener in both cases.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

public class HeightAnimator {

    /**
     * Метод анимирует высоту переданного вида до expectedHeight
     *
     * @param view - анимируемый объект
     * @param expectedHeight - конечное значение высоты
     * @param animated - определяет должна ли быть анимация или высота должна быть выставлена сразу
     * @param finishListener - слушатель окончания анимации
     */
    public void animateHeight(View view, int expectedHeight, boolean animated, @Nullable PropertyAnimator.EndListener finishListener){
        // If the height already matches, nothing changes and the listener is called right away.
        if (view.getHeight() != expectedHeight){
            if (animated) {
                final PropertyAnimator heightAnimator = ViewAnimationUtils.createAnimator(
                        view,
                        ViewAnimationUtils.AnimatedProperty.HEIGHT,
                        view.getHeight(),
                        expectedHeight,
                        150);
                // In the animated path, only the height animation reports the end. The fade runs
                // alongside it with no listener.
                if (finishListener != null){
                    heightAnimator.setEndListener(finishListener);
                }
                final PropertyAnimator alphaAnimator = ViewAnimationUtils.createAnimator(
                        view,
                        ViewAnimationUtils.AnimatedProperty.ALPHA,
                        (int) view.getAlpha(),
                        expectedHeight > 0 ? 1 : 0,
                        150);

                heightAnimator.start();
                alphaAnimator.start();
            } else {
                // In the immediate path, the listener is called even when the view has no layout
                // params and so is left unchanged.
                ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
                if (layoutParams != null) {
                    layoutParams.height = expectedHeight;
                    view.setLayoutParams(layoutParams);
                    // A target height of 0 makes the view fully transparent; any other height
                    // makes it opaque.
                    view.setAlpha(expectedHeight > 0 ? 1 : 0);
                }
                if (finishListener != null) {
                    finishListener.onFinished();
                }
            }
        } else {
            if (finishListener != null){
                finishListener.onFinished();
            }
        }
    }
}
