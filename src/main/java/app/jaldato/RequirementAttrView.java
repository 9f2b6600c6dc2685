/*
 * A horizontal row built in code, with a black name that stretches and a value that sits at the
 * end. setRequirement fills both from one Requirement and hides the value when it has no text.
 */
package app.jaldato;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.requirements_provider.models.Requirement;

/**
 * One chosen attribute of a special-transport request: its name and, unless it is a yes/no
 * attribute, its value.
 */
public class RequirementAttrView extends LinearLayout {

    private final TextView nameView;
    private final TextView valueView;

    public RequirementAttrView(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        nameView = new TextView(context);
        nameView.setTextColor(ContextCompat.getColor(context, R.color.black));
        valueView = new TextView(context);
        valueView.setTextColor(ContextCompat.getColor(context, R.color.dialog_offer_button_text_color));
        valueView.setGravity(Gravity.END);
        // Zero width with weight 1 lets the name take only the space left after the value is
        // measured at wrap_content, so a long name does not push the value off the row.
        addView(nameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(valueView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setRequirement(Requirement requirement) {
        nameView.setText(requirement.getName());
        Requirement.Value value = requirement.getValue();
        String text = null;
        // A null value and a BOOL value both leave the text null, so the value is hidden.
        if (value != null && value.getValueType() != Requirement.ValueType.BOOL) {
            text = value.getTranslatedCurrentValue();
            // The raw current value is the fallback; for example, an empty translation and a
            // current value of 3 show "3".
            if (TextUtils.isEmpty(text) && value.getCurrentValue() != null) {
                text = String.valueOf(value.getCurrentValue());
            }
        }
        valueView.setText(text);
        // GONE rather than INVISIBLE, so a row without a value gives the name the whole width.
        valueView.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
    }
}
