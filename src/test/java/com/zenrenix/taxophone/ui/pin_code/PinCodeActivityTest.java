/*
 * Drives PIN setup through the screen's own buttons, with a company setting that requires a code
 * cached before each test and dropped after it. The intro's positive button opens the input. Then
 * 1111 followed by a repeat of 2222 is refused, and 1111 entered twice is accepted. The last
 * confirming press throws a LinkageError once hashing reaches Util, which ends the flow. The test
 * then checks that the screen is finishing and that no PIN was stored.
 */
package com.zenrenix.taxophone.ui.pin_code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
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
import app.security.AppPreferences;
import app.storage.CacheProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * PIN setup, opened from settings' starter with the company requiring a code: the intro leads to
 * the code input, a repeat that differs is refused, a PIN entered twice is accepted and handed to
 * the store, whose hashing lives in utils/Util, the class that loads native-lib. Storing stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class PinCodeActivityTest {

    /** The company settings as the app keeps them after loading: cached under the selected service. */
    @Before
    public void companyRequiresACode() {
        // Resetting makes the manager take the settings saved below instead of keeping ones from
        // an earlier test.
        CustomizationManager.getInstance().reset();
        // Must name the same key that saveCustomization uses, or the cached settings are never
        // found.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"require_code_or_fingerprint_or_face_id\":true}").getAsJsonObject()), "vtm-1");
    }

    @After
    public void dropCompanySettings() {
        // The require-code setting would otherwise stay in the singleton for later tests.
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void aPinEnteredTwiceGoesToTheStoreUpToNativeLib() {
        // Launching through Companion.launch means the screen gets the extras its own launcher
        // sets; the intent is captured on the next line.
        PinCodeActivity.Companion.launch(Robolectric.buildActivity(Activity.class).setup().get(), null);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        PinCodeActivity activity = Robolectric.buildActivity(PinCodeActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The intro's positive button moves the screen from the intro to the code input.
        activity.findViewById(R.id.pin_btn_positive).performClick();
        TextView title = activity.findViewById(R.id.pin_enter_title);
        assertTrue("no code input", title.isShown());
        // A repeat that differs is refused: the error shows and the entry starts over.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.auth_view_button_1).performClick();
        // A first entry of 1111 and a repeat of 2222 differ, which is the mismatch case.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.auth_view_button_2).performClick();
        assertTrue(activity.findViewById(R.id.pin_error).isShown());
        // A mismatch keeps the screen open so the user can start again.
        assertFalse(activity.isFinishing());

        // A fresh first entry of four 1s; after the fourth digit the screen asks for the repeat.
        for (int i = 0; i < 4; i++) activity.findViewById(R.id.auth_view_button_1).performClick();
        assertEquals(activity.getString(R.string.pin_repeat_header), title.getText().toString());
        // Only three of the four repeat digits are pressed here, so the exception below can only
        // come from the fourth press inside assertThrows.
        for (int i = 0; i < 3; i++) activity.findViewById(R.id.auth_view_button_1).performClick();

        // The fourth repeated digit confirms the PIN: the screen closes and the PIN is hashed for
        // storing by Util.md5Base64, whose class loads native-lib first.
        LinkageError stop = assertThrows(LinkageError.class,
                () -> activity.findViewById(R.id.auth_view_button_1).performClick());
        // UnsatisfiedLinkError on Util's first load, NoClassDefFoundError once a test before loaded it
        String why = String.valueOf(stop.getMessage());
        // The message is matched in both forms, so the test passes whether or not Util was already
        // loaded in this JVM.
        assertTrue(why, why.contains("native-lib") || why.contains("com.zenrenix.taxophone.utils.Util"));
        // The screen was already finishing when hashing threw, so closing happens before the PIN
        // is stored.
        assertTrue(activity.isFinishing());
        // An empty stored PIN shows that nothing reached the store without going through the hash.
        assertTrue("a PIN was stored without its hash", AppPreferences.getUserPin().isEmpty());
    }
}
