/*
 * Shows one tappable link row with a title, subtitle, optional value text, loading spinner, a
 * leading icon and a link icon, all inflated from one layout into this OverScrollContainer. The
 * constructor inflates the layout and looks up every child once, so each setter only writes to a
 * child view that already exists. Taps on the clickable area go through a lambda to a
 * LinkClickListener. The value row hides itself for empty text, and the subtitle style switches
 * between a bold and a light font, each with its own color.
 */
package com.zenrenix.taxophone.view.view.main_menu;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;

import app.widget.OverScrollContainer;

public class LinkToPaymentOptionView extends OverScrollContainer {

    public interface LinkClickListener {
        void onClicked();
    }

    private TextView titleView;
    private TextView subtitleView;
    private TextView valueView;
    private ProgressBar progressBar;
    private View clickableView;
    private ImageView iconView;
    private ImageView linkIconView;

    private LinkClickListener listener;

    public LinkToPaymentOptionView(Context context) {
        super(context);

        initViews();
    }

    private void initViews(){
        // Passing attachToRoot as true makes the layout's views children of this container, so the
        // findViewById calls below find them; calling them before this line would return null.
        LayoutInflater.from(getContext()).inflate(R.layout.layout_link_to_payment_option_view, this, true);

        titleView = findViewById(R.id.link_view);
        subtitleView = findViewById(R.id.sub_title);
        valueView = findViewById(R.id.link_value);
        progressBar = findViewById(R.id.link_value_load_progress);
        clickableView = findViewById(R.id.clickable);
        iconView = findViewById(R.id.link_view_icon);
        linkIconView = findViewById(R.id.link_icon);
    }

    public void setClickListener(LinkClickListener listener) {
        this.listener = listener;
        // The lambda captures the listener argument itself. Each call replaces the previous click
        // handler, and passing null leaves a handler that does nothing because dispatchClick
        // checks for null.
        clickableView.setOnClickListener(v -> dispatchClick(listener, v));
    }

    private static void dispatchClick(LinkClickListener listener, View v) {
        if (listener != null) {
            listener.onClicked();
        }
    }

    public void setSubtitle(int resId) {
        subtitleView.setText(resId);
    }

    public void setTitle(int resId) {
        titleView.setText(resId);
    }

    /**
     * Unlike the String overload, this one never changes visibility, so a value row hidden by an
     * empty string stays hidden after this call.
     */
    public void setValue(int resId) {
        valueView.setText(resId);
    }

    public void setSubtitle(String surtitle) {
        subtitleView.setText(surtitle);
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setValue(String value) {
        // TextUtils.isEmpty treats both null and "" as empty. For example, setValue("") sets GONE
        // so the row takes no space, and setValue("12.50") shows the text and makes the row
        // visible again.
        if (!TextUtils.isEmpty(value)) {
            valueView.setText(value);
            valueView.setVisibility(View.VISIBLE);
        }
        else {
            valueView.setVisibility(View.GONE);
        }
    }
    public void setIcon(Drawable icon) {
        iconView.setImageDrawable(icon);
    }

    public void setIconPadding(int resId) {
        // The resource id must name a dimension. getDimension returns pixels as a float and the
        // cast truncates it, so 8.75px becomes 8, and that value is used on all four sides.
        int padding = (int) getResources().getDimension(resId);
        iconView.setPadding(padding, padding, padding, padding);
    }

    public void setLinkIcon(Drawable linkIcon) {
        linkIconView.setImageDrawable(linkIcon);
    }

    public void setProgressVisible(boolean progressVisible) {
        // GONE, not INVISIBLE, so the hidden spinner leaves no empty gap.
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.GONE);
    }

    public void setSubtitleTypeFaceBold(boolean isBold){
        Typeface typeface;
        int color;
        // The typeface and the color always change together: bold sans-serif pairs with one color
        // and light sans-serif with the other.
        if (isBold){
             typeface = Typeface.create("sans-serif", Typeface.BOLD);
             color = ContextCompat.getColor(getContext(), R.color.vtm_info_text_color);
        } else {
             typeface =  Typeface.create("sans-serif-light", Typeface.NORMAL);
             color = ContextCompat.getColor(getContext(), R.color.order_history_text_color);
        }

        subtitleView.setTypeface(typeface);
        subtitleView.setTextColor(color);
    }

    /**
     * Nothing to refresh on attach; all content arrives through the setters.
     */
    @Override
    protected void onAttached() {
    }
}
