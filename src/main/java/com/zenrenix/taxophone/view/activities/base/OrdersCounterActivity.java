/*
 * Shows an order count in a TextView, replacing a zero count with a full-width plus sign in a
 * larger size when JaldaTo can be used.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.util.TypedValue;
import android.widget.TextView;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.AppFinishActivity;

import settings2.JaldaToRepository;

public class OrdersCounterActivity extends AppFinishActivity {

    protected void showOrdersCount(int count, TextView view) {
        String text = String.valueOf(count);
        float size;
        if (count == 0 && JaldaToRepository.getInstance().canUseJaldaTo()) {
            view.setText("\uff0b");
            size = getResources().getDimension(R.dimen.family_invite_comment_size);
        } else {
            view.setText(text);
            size = getResources().getDimension(R.dimen.small_text_size);
        }
        // getDimension returns pixels, so the size is applied in pixel units; for example a count
        // of 3 shows "3" at small_text_size.
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
    }
}
