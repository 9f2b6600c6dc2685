/*
 * Draws a filled wedge with an outlined edge whose sweep can be animated. The wedge's bounds are
 * fixed once in the constructor from dimension resources. onDraw paints the fill first and then
 * the stroke over it, both with the same start and sweep angles. ArcAngleAnimation calls
 * setArcAngle on every frame and invalidates the view, and AnimationListenerAdapter lets callers
 * override only the animation callbacks they need.
 */
package com.zenrenix.taxophone.view.view.select_crew;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import androidx.core.content.res.ResourcesCompat;

import com.zenrenix.taxophone.R;

public class ArcView extends View{
    private final RectF arcBounds;
    private final Paint backPaint = new Paint();
    private final Paint strokePaint;
    private float arcAngle;
    private float startAngle;

    public ArcView(Context context, AttributeSet attrs) {
        super(context, attrs);

        backPaint.setAntiAlias(true);
        backPaint.setStyle(Paint.Style.FILL);
        backPaint.setColor(ResourcesCompat.getColor(getResources(),
                R.color.arc_back_color, null));

        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setColor(ResourcesCompat.getColor(getResources(),
                R.color.dialog_attrs_separator_color, null));
        strokePaint.setStrokeWidth(getResources().getDimension(R.dimen.tiny_margin));
        strokePaint.setStyle(Paint.Style.STROKE);

        int size = getSize();
        int margin = (int) getResources().getDimension(R.dimen.nano_margin);
        // The bounds come from the auction_progress_size dimension, not from the measured view
        // size, and are inset by nano_margin on every side. A view laid out larger or smaller
        // still draws the arc in this fixed square.
        arcBounds = new RectF(margin, margin, size - margin, size - margin);
    }

    private int getSize(){
        return (int) getResources().getDimension(R.dimen.auction_progress_size);
    }

    public float getArcAngle(){
        return arcAngle;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // With useCenter true the sweep is closed through the centre into a filled wedge. The
        // second call, with false, strokes only the curved edge, and it runs after the fill so the
        // edge stays on top.
        canvas.drawArc(arcBounds, startAngle, arcAngle, true, backPaint);
        canvas.drawArc(arcBounds, startAngle, arcAngle, false, strokePaint);
    }

    public void setArcAngle(float angle) {
        // Angles are in degrees, as Canvas.drawArc expects.
        arcAngle = angle;
    }

    public void setStartAngle(float angle) {
        startAngle = angle;
    }

    public static abstract class AnimationListenerAdapter implements Animation.AnimationListener {
        @Override
        public void onAnimationEnd(Animation animation) {}

        @Override
        public void onAnimationStart(Animation animation) {}


        @Override
        public void onAnimationRepeat(Animation animation) {}
    }

    public static class ArcAngleAnimation extends Animation {
        private final ArcView arcView;
        private final float startAngle;
        private final float endAngle;

        public ArcAngleAnimation(ArcView arcView, float targetAngle) {
            // The starting sweep is read when the animation is constructed, not when it starts. A
            // change to the arc angle in between is skipped over on the first frame.
            this.startAngle = arcView.getArcAngle();
            this.endAngle = targetAngle;
            this.arcView = arcView;
        }

        @Override
        protected void applyTransformation(float interTime, Transformation trans) {
            // interTime runs from 0 to 1. Example: animating from 0 to a target of 360, interTime
            // 0.25 gives a 90-degree sweep.
            arcView.setArcAngle(startAngle + (endAngle - startAngle) * interTime);
            // Triggers the redraw that setArcAngle itself does not.
            arcView.invalidate();
        }
    }
}
