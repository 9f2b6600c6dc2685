/*
 * Caches referral settings and a client code, opens SharingActivity from the menu, and checks the
 * code and both bonus values shown. It then checks the text of the share intent: tapping share
 * starts a chooser, and the SEND intent wrapped in it carries the company format with %code and
 * %bonus filled in.
 */
package com.zenrenix.taxophone.ui.sharing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.promotion.PromotionRepository;
import app.storage.CacheProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The referral screen, opened from the menu: it shows the client's code and the company's bonus,
 * and sharing sends the company's text with the code.
 */
@RunWith(RobolectricTestRunner.class)
public class SharingActivityTest {

    @After
    public void dropCompanySettings() {
        // The referral settings are cached and loaded into the singleton during the test, so they
        // are dropped here before other tests run.
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void showsTheCodeAndSharesItInTheCompanyText() {
        // The company settings as the app keeps them after loading: cached under the selected service.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // Worked example: referral_bonus_sum 100 shown with float_format "%.0f" gives "100", and
        // referrer_level1_bonus_sum gives "50". The format "Ride with code %code, get %bonus"
        // becomes "Ride with code ABC123, get 100", so %bonus takes the client's bonus, not the
        // referrer's.
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"use_referral_system\":true,\"referral_code_format\":\"Ride with code %code, get %bonus\","
                        + "\"referral_bonus_sum\":100,\"referrer_level1_bonus_sum\":50,\"float_format\":\"%.0f\"}")
                .getAsJsonObject()), "vtm-1");
        // The client's code as the push with it stores it.
        PromotionRepository.getInstance().setReferralCode("ABC123");

        // MENU mode is the menu entry path; the null argument is passed as the launcher's last
        // parameter.
        SharingActivity.start(Robolectric.buildActivity(Activity.class).setup().get(), SharingActivity.StartMode.MENU, null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Built from the captured intent so that the start mode reaches the activity exactly as
        // the launcher put it.
        SharingActivity activity = Robolectric.buildActivity(SharingActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        assertEquals("ABC123", ((TextView) activity.findViewById(R.id.code_sharing_code)).getText().toString());
        assertEquals("100", ((TextView) activity.findViewById(R.id.line_1_value)).getText().toString());
        assertEquals("50", ((TextView) activity.findViewById(R.id.line_2_value)).getText().toString());

        activity.findViewById(R.id.code_sharing_share).performClick();
        // Sharing does not send directly: the activity starts a chooser, which is read from the
        // activity's own shadow.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The typed getParcelableExtra overload exists from API 33, so this test needs Robolectric
        // running at that SDK level or above.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("Ride with code ABC123, get 100", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
