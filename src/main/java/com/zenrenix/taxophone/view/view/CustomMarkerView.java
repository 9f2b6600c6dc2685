/*
 * An OverScrollContainer that inflates a layout chosen by the caller. In its onAttached hook it
 * refills the marker container with caller-supplied ImageViews. setRootViewLayoutResource must
 * come before inflateContent, and setImageViewDrawable before the hook runs.
 */
package com.zenrenix.taxophone.view.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import app.widget.OverScrollContainer;

import com.zenrenix.taxophone.R;

import java.util.ArrayList;
import java.util.List;

public class CustomMarkerView extends OverScrollContainer {

    /**
     * Raw list that starts empty; setImageViewDrawable replaces the reference as a whole.
     */
    private List imageViews = new ArrayList();
    private int rootViewLayout;
    private ViewGroup markerContainer;

    public CustomMarkerView(Context context) {
        super(context);
    }

    /**
     * Uses whatever resource id setRootViewLayoutResource stored, which is 0 until then.
     * markerContainer stays null if the layout lacks the marker container id.
     */
    public void inflateContent() {
        LayoutInflater.from(getContext()).inflate(rootViewLayout, this, true);
        markerContainer = findViewById(R.id.marker_with_custom_view_container);
    }

    public void setImageViewDrawable(List<ImageView> imageViewList) {
        imageViews = imageViewList;
    }

    @Override
    public void onAttached() {
        // Skipped before inflateContent, or when the list is null or empty; existing children of
        // the container are then left in place.
        if ((markerContainer == null) || (imageViews == null) || (imageViews.isEmpty())) {
            return;
        }

        // Clearing first means repeated attaches don't add the same images twice.
        markerContainer.removeAllViews();
        for (ImageView item : (List<ImageView>) imageViews) {
            markerContainer.addView(item);
        }
    }

    public void setRootViewLayoutResource(int rootViewLayout) {
        this.rootViewLayout = rootViewLayout;
    }

}
