/*
 * Shows a requirement's allowed values as a tappable list in a dialog and reports back which one
 * was chosen. onCreateView resets the height counters, fills the header from the requirement name
 * and then picks the number or the string filler by value type. Each filler inflates one bordered
 * TextView per value and hands it to addItemView. addItemView attaches the row, measures it after
 * its first layout and, once the fifth row is measured, caps the list container's height at those
 * five rows. A tap passes the requirement and the value's index in the source list to the
 * ItemListener and closes the dialog; setRequirement has to be called before the view is created,
 * since the list is built only in onCreateView.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

import app.dialog2.AppDialogFragment;
import app.util3.DisplayUtils;
import app.util3.NumberFormatUtils;
import app.util3.NumberFormatter;
import app.util3.NumberUtils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Диалог выбора значения требования из списка.
 */
public class AttributeListDialog extends AppDialogFragment {

    /**
     * The index is the value's position in the requirement's value list, even when earlier null
     * numbers produced no row.
     */
    public interface ItemListener {
        void onRequirementItemSelected(Requirement req, int index);
    }

    //#########################################################################
    //#### Поля-мэмберы

    private ItemListener itemListener;
    private Requirement requirement;

    /**
     * Running sum of measured row heights in pixels; once the fifth row is measured it also
     * includes the medium_margin dimension and becomes the container height.
     */
    private int pixelHeight;
    /**
     * Number of rows whose first global layout has run; rows are counted in layout-callback order,
     * not list order.
     */
    private int itemCount;

    private final DecimalFormat integerFormat = NumberFormatUtils.createIntegerFormat();
    private final DecimalFormat decimalFormat = NumberFormatUtils.createDistanceFormat();

    //#########################################################################

    private void onItemClicked(int index, View view) {
        // Without a listener a tap does nothing and the dialog stays open.
        if (itemListener != null) {
            itemListener.onRequirementItemSelected(requirement, index);
            dismissDialog();
        }
    }

    private void onCancelClicked(View view) {
        dismissDialog();
    }

    //#########################################################################

    /**
     * Добавить элемент в список; высота списка ограничивается пятью элементами
     */
    private void addItemView(
            View colview,
            final View rowview,
            final int index)
    {
        if (colview instanceof LinearLayout) {
            ((LinearLayout) colview).addView(rowview);

            // A row's height is only known after layout, so each row registers a one-shot layout
            // listener.
            rowview.getViewTreeObserver().addOnGlobalLayoutListener(
                    new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed first so the callback runs once per row; otherwise later relayouts
                    // would count the same row again.
                    rowview.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                    itemCount++;
                    // Rows one to four only add to the sum; the fifth adds its height and the
                    // margin and then applies the result, e.g. five 48 px rows with a 16 px margin
                    // give 256 px. Rows after the fifth change nothing, and with fewer than five
                    // rows the container keeps its layout height.
                    if (itemCount < 5) {
                        pixelHeight += rowview.getHeight();
                    } else if (itemCount == 5) {
                        pixelHeight += rowview.getHeight();
                        // getDimension returns a float; the compound assignment narrows the sum
                        // back to int.
                        pixelHeight += getResources()
                                .getDimension(R.dimen.medium_margin);

                        // The height is set on the LinearLayout's parent, so the rows inside it
                        // keep their natural height.
                        final View container = (View) colview.getParent();
                        final ViewGroup.LayoutParams params =
                                container.getLayoutParams();

                        if (params != null) {
                            params.height = pixelHeight;
                            container.setLayoutParams(params);
                        }
                    }
                }
            });

            // index is captured per row, so each row reports its own source position.
            rowview.setOnClickListener(view -> onItemClicked(index, view));
        }
    }

    private void dismissDialog() {
        // getDialog can be null when the fragment is not showing a dialog, so the dismiss is
        // guarded.
        final Dialog dialog = getDialog();
        if (dialog != null) {
            dialog.dismiss();
        }
    }

    private void fillNumberList(List numbers, View view) {
        if (numbers == null || numbers.isEmpty()) {
            return;
        }

        final int count = numbers.size();
        for (int i = 0; i < count; i++) {
            final Double number = (Double)numbers.get(i);
            // Null values get no row, but i still advances so later rows keep their source index.
            if (number == null) {
                continue;
            }

            // целые и дробные значения форматируются по-разному
            double dec = number;
            // The cast truncates toward zero, so the fraction keeps its sign: 3.0 gives 3 and 0.0,
            // 2.5 gives 2 and 0.5, -2.5 gives -2 and -0.5.
            int    wholePart = (int)dec;
                   dec  = dec - wholePart;

            final NumberFormatter formatter;

            // A zero fraction means a whole number, shown with integerFormat, so 3.0 is not
            // displayed with a decimal part.
            if (dec == 0) {
                final View item = inflateItemView();
                // inflateItemView returns null without a context, and then no row is added.
                if (item instanceof TextView) {
                    final TextView text = (TextView)item;

                    if (getContext() != null) {
                        text.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
                    }

                    text.setText(integerFormat.format(wholePart));
                    text.setClickable(true);
                    text.setFocusable(true);

                    addItemView(view, text, i);
                }

            } else {
                final View item = inflateItemView();
                if (item instanceof  TextView) {
                    final TextView text = (TextView)item;

                    if (getContext() != null) {
                        text.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
                    }

                    final String initialString = String.valueOf(number);
                    // The fraction is narrowed to float before its decimal places are counted;
                    // that count is the scale the formatter keeps.
                    final int    scale = NumberUtils.countDecimalPlaces((float)dec);

                    formatter = new NumberFormatter(decimalFormat, scale);
                    // Both the String.valueOf text and the Double go to the formatter, which works
                    // with decimalFormat at the counted scale.
                    text.setText(formatter.formatKeepingScale(initialString, number));
                    text.setClickable(true);
                    text.setFocusable(true);

                    addItemView(view, text, i);
                }
            }
        }
    }

    private void fillStringList(List strings, View view) {
        if (strings == null || strings.isEmpty()) {
            return;
        }

        final int count = strings.size();
        for (int i = 0; i < count; i++) {
            final String string = (String)strings.get(i);

            String text = string;
            // Null or empty entries are shown as a dash, so the row still has a visible, tappable
            // label and its index stays aligned.
            if (TextUtils.isEmpty(text)) {
                text = "—";
            }

            final View item = inflateItemView();
            if (item instanceof TextView) {
                final TextView textView = (TextView)item;

                if (getContext() != null) {
                    textView.setTextColor(ContextCompat.getColor(getContext(), R.color.attrs_default_text_color));
                }

                // Longer labels are cut to two lines, which keeps row heights close for the
                // five-row limit.
                textView.setMaxLines(2);
                textView.setText(text);
                textView.setClickable(true);
                textView.setFocusable(true);

                addItemView(view, textView, i);
            }
        }
    }

    private View inflateItemView() {

        if (getContext() != null) {
            LayoutInflater inflater = (LayoutInflater)getContext().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);

            if (inflater != null) {
                // Inflated without a parent; addItemView attaches it to the list later.
                return  inflater.inflate(
                        R.layout.layout_list_attr_item_bordered, null);
            }
        }

        return null;
    }

    private void setupHeader(View view) {
        final Context ctx = getContext();

        // Without a requirement or context the header keeps its layout defaults and the cancel
        // button gets no click handler.
        if (requirement == null || ctx == null) {
            return;
        }

        final TextView title = view.findViewById(R.id.header);
        title.setText(requirement.getName());
        title.setClickable(false);
        title.setFocusable(false);
        title.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text_color));
        title.setTypeface(null, Typeface.BOLD);
        title.setMaxLines(2);

        final TextView cancelButton = view.findViewById(R.id.cancel_button);
        cancelButton.setText(R.string.app_cancel);
        cancelButton.setTextColor(ContextCompat.getColor(ctx, R.color.primary_text_color));
        cancelButton.setTypeface(null, Typeface.BOLD);

        cancelButton.setOnClickListener(this::onCancelClicked);
    }

    private void populateList(View listArea) {
        if (this.requirement == null) {
            return;
        }

        final Requirement.Value reqValue = requirement.getValue();
        if (reqValue == null) {
            return;
        }

        final Requirement.ValueType reqType = reqValue.getValueType();
        // Only NUM_LIST and ENUM values produce rows; any other type, a null value or an empty
        // list leaves the list empty.
        if (reqType == Requirement.ValueType.NUM_LIST) {
            final List<Double> values = reqValue.getTypeNumListValues();
            if (values != null && !values.isEmpty()) {
                fillNumberList(values, listArea);
            }
        }
        else if (reqType == Requirement.ValueType.ENUM) {
            final List<String> values = reqValue.getTypeStrListValues();
            if (values != null && !values.isEmpty()) {
                fillStringList(values, listArea);
            }
        }
    }

    //#########################################################################
    //#### Сеттеры

    public void setItemListener(ItemListener listener) {
        this.itemListener = listener;
    }

    public void setRequirement(Requirement requirement) {
        this.requirement = requirement;
    }

    //#########################################################################

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState)
    {
        // Reset here so that a recreated view on the same fragment starts the five-row count from
        // zero.
        itemCount = 0;
        pixelHeight = 0;

        final Dialog dialog = getDialog();
        // Without a dialog or a window no view is returned.
        if (dialog == null) {
            return null;
        }

        final Window window = dialog.getWindow();
        if (window == null) {
            return null;
        }

        // The title feature has to be requested before the dialog's content is set, so it is done
        // here before the view is returned.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background leaves only the inflated layout's own background
        // visible.
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        final View view = inflater.inflate(
                R.layout.layout_attr_list_dialog, container, false);

        // минимальная ширина — 75% ширины экрана
        view.setMinimumWidth((int)(DisplayUtils.getScreenWidth() * 0.75));

        setupHeader(view);
        // The header is filled before the rows, and both read the requirement given to
        // setRequirement.
        populateList(view.findViewById(R.id.list));

        return view;
    }
}
