/*
 * Opens the phone dialer for a number and splits free text into phone numbers. dialPhone builds a
 * tel: URI and, when nothing handles ACTION_DIAL, shows a no-phone-app message through the
 * activity or a Toast; a SecurityException is only logged. parsePhoneNumbers strips letters and
 * whitespace, splits on periods, commas and semicolons, and then drops empty parts and duplicates.
 */
package app.util3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.Toast;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.view.activities.base.PermissionsActivity;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.List;

public abstract class PhoneDialer {

    /**
     * A null number does nothing.
     */
    public static void dialPhone(final Context context, final CharSequence number) {
        if (number != null) {
            try {
                final String uri = "tel:" + number;
                final Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse(uri));
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    showNoPhoneMessage(context);
                }
            } catch (SecurityException e) {
                AppLogger.getInstance().logException(e);
            }
        }
    }

    /**
     * Example: "Call 123-45, 678;123-45" loses "Call" and the spaces to become
     * "123-45,678;123-45", splits into three parts and returns [123-45, 678]; null input gives a
     * single empty string.
     */
    public static String[] parsePhoneNumbers(String s) {
        if (s == null) {
            return new String[]{""};
        }

        final String txtInfoTidy = s.replaceAll("\\p{Alpha}+", "").replaceAll("\\s", "");
        final String[] numbers = txtInfoTidy.split("[.,;]");
        return filterPhones(numbers);
    }

    private static void showNoPhoneMessage(Context context) {
        // PermissionsActivity contexts show the message through their own showMessageById; any
        // other context gets a short Toast.
        if (context instanceof PermissionsActivity) {
            ((PermissionsActivity) context).showMessageById(R.string.activity_taxi_company_no_phone_client);
        } else {
            Toast.makeText(context, R.string.activity_taxi_company_no_phone_client, Toast.LENGTH_SHORT).show();
        }
    }

    private static String[] filterPhones(final String[] phones) {
        if (phones == null || phones.length == 0) {
            return new String[]{""};
        }

        List<String> filteredPhones = new ArrayList<>();
        for (String phone : phones) {
            // Duplicates are compared after trimming and kept in first-seen order, so the result
            // may be shorter than the input or even empty.
            if (!TextUtils.isEmpty(phone) && !filteredPhones.contains(phone.trim())) {
                filteredPhones.add(phone.trim());
            }
        }
        return filteredPhones.toArray(new String[filteredPhones.size()]);
    }
}
