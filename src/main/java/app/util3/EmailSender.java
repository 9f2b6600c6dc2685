/*
 * Singleton that opens an email app addressed to one recipient through an ACTION_SENDTO intent
 * with a mailto: URI, and reports failures only by handing a string resource id to the optional
 * callback.
 */
package app.util3;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.ParseException;
import android.net.Uri;

import kotlin.jvm.functions.Function1;

import com.zenrenix.taxophone.R;

import app.log.AppLogger;

public final class EmailSender {

    public static final EmailSender INSTANCE = new EmailSender();

    private EmailSender() {
    }

    /**
     * Отправка письма
     *
     * @param context  контекст, из которого вызывается отправка письма
     * @param email    почта
     * @param callback действие при ошибке, получает id строки с сообщением
     */
    public final void sendEmail(final Context context, final String email, final Function1 callback) {
        // A null or empty email and a null context all report the format error id and return
        // before any intent is built.
        if (email == null || email.length() == 0 || context == null) {
            if (callback != null) {
                callback.invoke(R.string.email_address_format_error);
            }
            return;
        }
        try {
            final Intent intent = new Intent(Intent.ACTION_SENDTO);
            // The recipient goes in EXTRA_EMAIL, while the URI stays a bare mailto:.
            intent.setData(Uri.parse("mailto:"));
            intent.putExtra(Intent.EXTRA_EMAIL, new String[]{email});
            context.startActivity(intent);
        } catch (ParseException e) {
            AppLogger.getInstance().logException(e);
            if (callback != null) {
                callback.invoke(R.string.email_address_format_error);
            }
        } catch (ActivityNotFoundException e) {
            AppLogger.getInstance().logException(e);
            if (callback != null) {
                callback.invoke(R.string.activity_taxi_company_no_email_client);
            }
        } catch (Exception e) {
            AppLogger.getInstance().logException(e);
            if (callback != null) {
                callback.invoke(R.string.dialog_about_unable_to_cancel_order_title);
            }
        }
    }

}
