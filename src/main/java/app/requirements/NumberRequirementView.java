/*
 * The minus/plus number layout is inflated into this FrameLayout at construction. The buttons get
 * no handlers here, so their behaviour comes from whoever binds them.
 */
package app.requirements;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.zenrenix.taxophone.R;

/**
 * A number requirement: name, the number and minus/plus buttons. The requirement adapters bind it by its view ids.
 */
public class NumberRequirementView extends FrameLayout {
    public NumberRequirementView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.layout_attribute_number, this, true);
    }
}
