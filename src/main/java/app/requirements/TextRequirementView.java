/*
 * The text-field layout is inflated into this FrameLayout when the view is built, and nothing else
 * is configured.
 */
package app.requirements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;

/**
 * A text requirement: name and a text field. The requirement adapters bind it by its view ids.
 */
public class TextRequirementView extends FrameLayout {
    public TextRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attribute_text, this, true);
    }
}
