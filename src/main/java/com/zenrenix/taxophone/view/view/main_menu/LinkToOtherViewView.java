/*
 * Link row whose title, padding and subtitle visibility are applied in onAttached from values
 * stored earlier by setTextResource, setDisplayMode and the subtitle setters. The title is read
 * from the stored resource with every horizontal ellipsis character removed. Padding depends on
 * the display mode, and the subtitle is hidden when empty. Setters called after attaching change
 * the stored value, but not these derived parts until onAttached runs again.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import app.widget.OverScrollContainer;

public class LinkToOtherViewView extends OverScrollContainer
{
    private DisplayMode displayMode;

    private TextView titleView;
    private TextView subtitleView;

    /**
     * Zero means no resource was given, and applyTitleText then keeps whatever title is shown.
     */
    private int textResId;


    public LinkToOtherViewView(Context context)
    {
        super(context);

        initView();
    }


    public LinkToOtherViewView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initView();
    }


    private void initView()
    {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_other_view_view, this, true);

        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
    }


    private void updateSubtitleVisibility()
    {
        CharSequence text = subtitleView.getText();

        int visibility = (text == null || text.toString().isEmpty()) ?
                View.GONE :
                View.VISIBLE;

        subtitleView.setVisibility(visibility);
    }


    private void applyTitleText()
    {
        if (textResId == 0)
        {
            return;
        }

        String text = getResources().getString(textResId);

        // replace drops every ellipsis, e.g. "More…" becomes "More".
        if (text.contains("\u2026"))
        {
            text = text.replace("\u2026", "");
        }

        titleView.setText(text);
    }


    private void applyLayoutPadding()
    {
        View linkRoot = findViewById(R.id.link_root);

        // Any mode other than REQUIREMENT gets the medium margin. Only left and right padding are
        // set; top and bottom become zero.
        if (displayMode == DisplayMode.REQUIREMENT)
        {
            setLayoutToRequirement(linkRoot);
        }
        else
        {
            setLayoutToOrderFinish(linkRoot);
        }

        linkRoot.requestLayout();
    }


    @Override public void onAttached()
    {
        applyTitleText();

        // With no display mode set, the root keeps the padding from its layout.
        if (displayMode != null)
        {
            applyLayoutPadding();
        }

        updateSubtitleVisibility();
    }


    public void setTitleBold()
    {
        titleView.setTypeface(null, Typeface.BOLD);
    }


    private void setLayoutToOrderFinish(View linkRoot)
    {
        // The float dimension is truncated to whole pixels by the cast.
        int padding = (int) getResources().getDimension(R.dimen.medium_margin);
        linkRoot.setPadding(padding, 0, padding, 0);
    }


    private void setLayoutToRequirement(View linkRoot)
    {
        int padding = (int) getResources().getDimension(R.dimen.small_margin);
        linkRoot.setPadding(padding, 0, padding, 0);
    }


    public View getClickable()
    {
        // The view is looked up on each call rather than cached.
        return findViewById(R.id.clickable);
    }


    public void setArrowColor(int colorId)
    {
        // The arrow drawable is tinted with colorId and placed into the link_icon view.
        Drawable icArrow = BitmapUtils.tintResourceDrawable(getContext(), R.drawable.ic_attrs_more, colorId);

        ((ImageView)findViewById(R.id.link_icon)).setImageDrawable(icArrow);
    }


    public void setDisplayMode(DisplayMode displayMode)
    {
        this.displayMode = displayMode;
    }


    public void setSubtitle(String subTitle)
    {
        // Subtitle visibility is worked out again only in onAttached, not here.
        subtitleView.setText(subTitle);
    }


    public void setSubtitleResource(int textRes)
    {
        subtitleView.setText(textRes);
    }


    public enum DisplayMode
    {
        REQUIREMENT,

        ORDER_FINISH
    }


    public void setTextColor(int colorRes)
    {
        titleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
        subtitleView.setTextColor(ContextCompat.getColor(getContext(), colorRes));
    }


    public void setTextResource(int res)
    {
        textResId = res;
    }

}
