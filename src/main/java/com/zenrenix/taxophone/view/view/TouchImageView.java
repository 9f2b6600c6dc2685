/*
 * Pinch zoom is kept in one matrix that builds up across gestures, while currentZoom tracks the
 * total scale. On the first zoom the view switches from its fitted scale type to MATRIX, starting
 * from the fit already on screen. resetZoom restores both the fit and the zoom.
 */
package com.zenrenix.taxophone.view.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Image that the user can zoom with two fingers, between its original size and maxZoom. The zoom
 * is centred on the fingers' focus point.
 */
public class TouchImageView extends AppCompatImageView {

    /**
     * Holds the zoom applied so far; each gesture scales it further.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private float maxZoom = 3.0f;
    /**
     * Total scale relative to the fitted image, so 1 means unzoomed.
     */
    private float currentZoom = 1.0f;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleListener());
    }

    public void setMaxZoom(float maxZoom) {
        this.maxZoom = maxZoom;
    }

    /**
     * Back to the original size, with the default fit of the image.
     */
    public void resetZoom() {
        currentZoom = 1.0f;
        zoomMatrix.reset();
        setScaleType(ScaleType.FIT_CENTER);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event goes to the detector, and returning true keeps the rest of the gesture
        // coming to this view.
        scaleDetector.onTouchEvent(event);
        return true;
    }

    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float factor = detector.getScaleFactor();
            // The zoom is clamped and the applied factor is worked back from the clamped value.
            // From 2.5 with a factor of 1.5, the raw 3.75 is clamped to 3.0, so only 1.2 is
            // applied.
            float zoom = Math.max(1.0f, Math.min(maxZoom, currentZoom * factor));
            factor = zoom / currentZoom;
            currentZoom = zoom;
            if (getScaleType() != ScaleType.MATRIX) {
                // Starting from the current image matrix keeps the fitted position, so the image
                // does not jump when the scale type changes.
                zoomMatrix.set(getImageMatrix());
                setScaleType(ScaleType.MATRIX);
            }
            // Scaling about the focus point keeps the spot between the fingers in place.
            zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY());
            setImageMatrix(zoomMatrix);
            return true;
        }
    }
}
