/*
 * Swaps the first child views of two containers behind a fade: both containers fade out, the
 * children change places, and both fade back in. swapFirstChildren starts the fade-out, and
 * finishSwap runs from the second fade-out's end listener. Both fades use the same duration, so
 * the views move only after the fade-out has run. The optional end listener is attached to the
 * second fade-in.
 */
package com.zenrenix.taxophone.utils.animation_utils;

import android.view.View;
import android.view.ViewGroup;

import com.zenrenix.taxophone.view.view.main_menu.AddressPresentationView;

public class ViewSwapAnimator {
    private final int animationDuration = 150;

    /**
     * Does nothing, and never calls the listener, when either container is null or has no
     * children.
     */
    public void swapFirstChildren(ViewGroup layout1, ViewGroup layout2, PropertyAnimator.EndListener animationEndListener) {
        // Проверка на null
        if (layout1 == null || layout2 == null) {
            return;
        }

        // Получаем первые дочерние View с безопасной защитой
        View view1 = layout1.getChildCount() != 0 ? layout1.getChildAt(0) : null;
        View view2 = layout2.getChildCount() != 0 ? layout2.getChildAt(0) : null;

        if (view1 == null || view2 == null) {
            return;
        }

        // Создаём аниматоры
        PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(
                layout1,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                1,
                0,
                animationDuration);

        PropertyAnimator animator2 = ViewAnimationUtils.createAnimator(
                layout2,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                1,
                0,
                animationDuration);

        // Устанавливаем слушатель окончания анимации
        animator2.setEndListener(() -> finishSwap(view1, view2, layout1, layout2, animationEndListener));

        // Запускаем анимацию
        animator1.start();
        animator2.start();
    }


    /**
     * Each view is removed from its parent before being added to the other container, because a
     * view that still has a parent cannot be added again. addView appends, so in a container with
     * other children the swapped view ends up last rather than first.
     */
    private void finishSwap(View view1, View view2, ViewGroup layout1, ViewGroup layout2, PropertyAnimator.EndListener animationEndListener) {
        // Удаляем Views из их оригинальных родителей
        ((ViewGroup) view1.getParent()).removeView(view1);
        ((ViewGroup) view2.getParent()).removeView(view2);

        // Сброс изменяемых данных (если view1 или view2 - это AddressPresentationView)
        if (view1 instanceof AddressPresentationView) {
            AddressPresentationView addressPresentationView = (AddressPresentationView) view1;
            addressPresentationView.setAddress(null);
            addressPresentationView.refreshAddress();
        }

        if (view2 instanceof AddressPresentationView) {
            AddressPresentationView addressPresentationView = (AddressPresentationView) view2;
            addressPresentationView.setAddress(null);
            addressPresentationView.refreshAddress();
        }

        // Добавляем Views в противоположные контейнеры
        layout1.addView(view2);
        layout2.addView(view1);

        // Анимация появления
        PropertyAnimator animator1 = ViewAnimationUtils.createAnimator(
                layout1,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0,
                1,
                animationDuration);

        PropertyAnimator animator2 = ViewAnimationUtils.createAnimator(
                layout2,
                ViewAnimationUtils.AnimatedProperty.ALPHA,
                0,
                1,
                animationDuration);

        // Устанавливаем слушатель завершения анимации
        if (animationEndListener != null) {
            animator2.setEndListener(animationEndListener);
        }

        // Запускаем анимацию появления
        animator1.start();
        animator2.start();
    }
}
