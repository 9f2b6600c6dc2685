/*
 * Base payment activity whose back press finishes the screen without calling super.
 */
package app.funds.filling;

import com.zenrenix.taxophone.view.activities.GooglePayBaseActivity;

public abstract class PaymentBaseActivity extends GooglePayBaseActivity {

    @Override
    public void onBackPressed() {
        finish();
    }
}
