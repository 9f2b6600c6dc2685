/*
 * Link row with a title, an optional subtitle, an icon and an accent-tinted arrow; its inner
 * clickable view is handed out for click handling. setClickableState turns that view's enabled and
 * clickable states on or off together and shows the change. When off, the whole row is dimmed to
 * 45% opacity and the arrow is hidden but keeps its space.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

public class LinkToOtherOptionView extends OverScrollContainer
{
    private TextView titleView;
    private TextView subtitleView;

    private ImageView arrowView;
    private ImageView iconView;

    private View clickableView;


    public LinkToOtherOptionView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }


    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_option_view_view, this, true);

        findViews();

        setArrowIcon();
    }


    private void findViews()
    {
        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        arrowView = findViewById(R.id.link_arrow);
        iconView = findViewById(R.id.link_icon);
        clickableView = findViewById(R.id.clickable);
    }


    private void setArrowIcon()
    {
        arrowView.setImageDrawable(BitmapUtils.createAccentTintedDrawable(getContext(), R.drawable.ic_attrs_more));
    }


    /**
     * Nothing is refreshed on attach; every setter writes straight into its child view.
     */
    @Override protected void onAttached() {}


    /**
     * Listeners belong on this inner view, since it is the one setClickableState enables and
     * disables.
     */
    public View getClickable()
    {
        return clickableView;
    }


    public void setClickableState(boolean clickable)
    {
        clickableView.setEnabled(clickable);
        clickableView.setClickable(clickable);

        if (clickable)
        {
            setAlpha(1f);
            arrowView.setVisibility(VISIBLE);
        }
        else
        {
            setAlpha(0.45f);
            arrowView.setVisibility(INVISIBLE);
        }
    }


    public void setTitle(int resId)
    {
        titleView.setText(resId);
    }


    public void setTitle(String title)
    {
        titleView.setText(title);
    }


    public void setIcon(Drawable drawable)
    {
        iconView.setImageDrawable(drawable);
    }


    /**
     * A null or empty subtitle hides the view so it takes no space.
     */
    public void setSubtitle(String subTitle)
    {
        subtitleView.setVisibility(TextUtils.isEmpty(subTitle) ? GONE : VISIBLE);
        subtitleView.setText(subTitle);
    }

}
