package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view that records a URL; isSameImage compares it case-insensitively and returns false
 * until a URL has been set.
 */
public class TaxophoneImageView extends AppCompatImageView {

    private String imageUrl;

    public TaxophoneImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImage(String url) {
        imageUrl = url;
    }

    public boolean isSameImage(String url) {
        return imageUrl != null && imageUrl.equalsIgnoreCase(url);
    }
}
