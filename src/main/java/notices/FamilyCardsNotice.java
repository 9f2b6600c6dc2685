/*
 * Shows a long toast from a fixed string resource. With a null context, the call does nothing and
 * shows nothing.
 */
package notices;

import android.content.Context;
import android.widget.Toast;

import com.zenrenix.taxophone.R;

/**
 * Tells the owner of a family account that the bank cards chosen on the family screen pay for the
 * members' rides.
 */
public class FamilyCardsNotice {

    public void show(Context context) {
        if (context != null) {
            Toast.makeText(context, R.string.family_cards_notice, Toast.LENGTH_LONG).show();
        }
    }
}
