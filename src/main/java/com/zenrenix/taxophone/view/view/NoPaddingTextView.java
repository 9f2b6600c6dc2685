/*
 * Draws text without the font's extra vertical space. It turns off font padding and works out how
 * much taller a plain one-line TextView of the same text size is than that size. Unless the parent
 * gives an exact height, it subtracts that amount from the measured height, and it shifts drawing
 * up by a sixth of it. onMeasure refreshes the stored amount that onDraw reads.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class NoPaddingTextView extends AppCompatTextView {
    private int extraPadding;

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        disableFontPadding();
    }

    private void disableFontPadding() {
        setIncludeFontPadding(false);
    }

    private int getAdditionalPadding() {
        float startTextSize = getTextSize();
        TextView measurementTextView = new TextView(getContext());
        measurementTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize);
        measurementTextView.setLines(1);
        measurementTextView.measure(0, 0);
        // For example, a 42 px text size measured at 56 px gives 14. A zero or negative difference
        // leaves the previous value in place.
        float diff = measurementTextView.getMeasuredHeight() - startTextSize;

        if (diff > 0) {
            extraPadding = (int) diff;
        }
        return extraPadding;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Integer division, so an extra of 14 shifts the text up by 2 px.
        canvas.translate(0, -extraPadding / 6);
        super.onDraw(canvas);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int padding = getAdditionalPadding();

        // An exact height from the parent is left as it is. Otherwise the measured text height
        // minus the extra, plus the view's padding, becomes an exact height spec.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int measurementTextViewHeight = measureTextHeight(getText().toString(), widthMeasureSpec) - padding;
            measurementTextViewHeight +=  getPaddingTop() + getPaddingBottom();

            heightMeasureSpec = MeasureSpec.makeMeasureSpec(measurementTextViewHeight, MeasureSpec.EXACTLY);
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int measureTextHeight(String text, int widthMeasureSpec) {
        float startTextSize = getTextSize();
        TextView measurementTextView = new TextView(getContext());
        measurementTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, startTextSize);
        measurementTextView.setText(text);
        measurementTextView.measure(widthMeasureSpec, 0);
        return measurementTextView.getMeasuredHeight();
    }
}
