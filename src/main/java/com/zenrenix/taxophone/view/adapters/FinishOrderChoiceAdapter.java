/*
 * Shows a row of choice items, each with a tinted icon and a title. setItems stores the list and
 * recomputes the gap between items. onBindViewHolder passes each holder to ChoiceViewHolder.bind,
 * which picks the title from a string resource or a plain string, colors the text and icon by the
 * selected flag, and sets or clears a right margin. The context from the constructor must be
 * present before setItems, because the spacing reads dimensions through it.
 */
package com.zenrenix.taxophone.view.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.utils.BitmapUtils;

import java.util.List;

import app.ui.recyclerdecor.BaseListAdapter;

import app.util3.DisplayUtils;

public class FinishOrderChoiceAdapter extends BaseListAdapter {
    /**
     * Used for dimensions and colors; the holders read it through the outer instance.
     */
    private Context context;
    /**
     * Right margin between items, in pixels. It stays 0 until a list of four or eight items is
     * set, and a list of any other size keeps the previous value.
     */
    private int spacing;

    /**
     * A raw list whose elements must all be ChoiceItem, because bindItem casts each one.
     */
    private List items;
    /**
     * Read in bind, so a change only affects rows bound afterwards.
     */
    private boolean separatorEnabled;

    public List getItems() {
        return items;
    }

    public void setItems(List items) {
        this.items = items;
        updateItemSpacing();
    }

    public void setSeparatorEnabled(boolean separatorEnabled) {
        this.separatorEnabled = separatorEnabled;
    }

    // Spreads four items evenly across the screen width; eight items use the normal margin.
    private void updateItemSpacing() {
        // Example: a 1080 pixel screen with 16 pixel small margins leaves 1048; four 200 pixel
        // items leave 248, so spacing is 82. If the items are wider than the screen, the result is
        // negative and applyRightMargin does not set it.
        int smallMargin = (int) context.getResources().getDimension(R.dimen.small_margin);
        int screenWidth = DisplayUtils.getScreenWidth() - smallMargin * 2;
        int itemSize4 = (int) context.getResources().getDimension(R.dimen.answer_item_width);
        int normalMargin = (int) context.getResources().getDimension(R.dimen.normal_margin);

        if (items != null && items.size() == 4) {
            spacing = (screenWidth - itemSize4 * 4) / 3;
        } else if (items != null && items.size() == 8) {
            spacing = normalMargin;
        }
    }

    public void bindItem(ChoiceViewHolder holder, int position) {
        // A null list binds nothing.
        if (items != null) holder.bind((ChoiceItem) items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items != null ? items.size() : 0;
    }

    @Override
    public ChoiceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_choice, parent, false);

        return new ChoiceViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItem((ChoiceViewHolder) holder, position);
    }

    public FinishOrderChoiceAdapter(Context context) {
        this.context = context;
    }

    public class ChoiceViewHolder extends RecyclerView.ViewHolder {
        private final LinearLayout root;
        private final ImageView icon;
        private final TextView choiceText;

        public ChoiceViewHolder(View itemView) {
            super(itemView);

            root = itemView.findViewById(R.id.root);
            icon = itemView.findViewById(R.id.icon);
            choiceText = itemView.findViewById(R.id.choice);
        }

        void bind(ChoiceItem item, int position) {
            // A resource title takes precedence over a string title; when both are absent, the
            // text keeps whatever the recycled view showed.
            if (ChoiceItem.getTitleRes(item) != ChoiceItem.NO_RES) {
                choiceText.setText(ChoiceItem.getTitleRes(item));
            } else if (ChoiceItem.getTitleText(item) != null) {
                // This checks for a literal backslash followed by n, not a newline character; each
                // such pair becomes the system line separator.
                if (ChoiceItem.getTitleText(item).contains("\\n")) {
                    String separator = System.getProperty("line.separator");
                    if (separator != null) {
                        choiceText.setText(ChoiceItem.getTitleText(item).replace("\\n", separator));
                    }
                } else {
                    choiceText.setText(ChoiceItem.getTitleText(item));
                }
            }

            // colorFor returns a color resource ID, which is resolved to a color value here; the
            // same ID goes to the tint helper for the icon.
            choiceText.setTextColor(ContextCompat.getColor(context, colorFor(item)));

            Drawable drawable = BitmapUtils.tintDrawableWithColor(context, ChoiceItem.getIconRes(item), colorFor(item));
            icon.setImageDrawable(drawable);

            // bindClick comes from BaseListAdapter and receives the root view with this position.
            bindClick(root, position);

            if (items != null) {
                // Only items before the last one get the gap, so the row ends flush. The clearing
                // branch is needed because a recycled holder may still carry a margin from an
                // earlier position.
                if (position < items.size() - 1 && separatorEnabled) {
                    applyRightMargin(root);
                } else {
                    clearRightMargin(root);
                }
            }
        }

        private int colorFor(ChoiceItem item) {
            return ChoiceItem.isSelectedItem(item) ?
                    R.color.accent :
                    R.color.finish_order_choice_icon_color;
        }

        private void applyRightMargin(View view) {
            if (view != null && spacing > 0) {
                // The cast requires the root's layout params to support margins.
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = spacing;
                view.setLayoutParams(params);
            }
        }

        private void clearRightMargin(View view) {
            if (view != null) {
                ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
                params.rightMargin = 0;
                view.setLayoutParams(params);
            }
        }
    }

    @Keep
    public static class ChoiceItem {
        /**
         * Sentinel for titleRes; the string constructor sets it, so each item has either a
         * resource title or a string title.
         */
        public static final int NO_RES = -1;
        private final int iconRes;
        private final int titleRes;
        private final String titleStr;
        private boolean selected;

        public ChoiceItem(int iconRes, int titleRes) {
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.titleStr = null;
        }

        public ChoiceItem(int iconRes, String titleStr) {
            this.iconRes = iconRes;
            this.titleRes = NO_RES;
            this.titleStr = titleStr;
        }

        /**
         * Returns NO_RES for items built from a string.
         */
        public int getTitle() {
            return titleRes;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }

        /**
         * Package-private static accessors; the holder reads every field through them.
         */
        static int getIconRes(ChoiceItem item) {
            return item.iconRes;
        }

        static boolean isSelectedItem(ChoiceItem item) {
            return item.selected;
        }

        static int getTitleRes(ChoiceItem item) {
            return item.titleRes;
        }

        static String getTitleText(ChoiceItem item) {
            return item.titleStr;
        }
    }
}
