/*
 * The constructor only inflates the list-value layout into this FrameLayout, with attachToRoot set
 * to true. Binding is left to whoever finds the inner views.
 */
package app.requirements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;

/**
 * A requirement whose value is picked from a list, a date or a time: name, value and an arrow. The requirement adapters bind it by its view ids.
 */
public class AttrView extends FrameLayout {
    public AttrView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attribute_list, this, true);
    }
}
