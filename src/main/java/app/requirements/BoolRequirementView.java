/*
 * The check-mark layout is inflated directly into this FrameLayout, so its views become children
 * here. No state or listener is set.
 */
package app.requirements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;

/**
 * A yes/no requirement: name and a check mark. The requirement adapters bind it by its view ids.
 */
public class BoolRequirementView extends FrameLayout {
    public BoolRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attribute_checkbox, this, true);
    }
}
