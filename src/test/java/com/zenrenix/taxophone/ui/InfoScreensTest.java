/*
 * Opens the informational screens through their starters, using ScreenTestSupport, and checks
 * which view fills the content container and that key controls show. The screens covered are
 * settings, about, tariffs, feedbacks, guides, media viewer and privacy policy. Two settings tests
 * change process-wide state: the default night mode, and the client, customization and
 * phone-number singletons. They restore it in finally blocks so later tests in the same JVM start
 * clean. ProfileUpdate replaces the client repository's profile update to capture the
 * email-informing flag that the SMS switch sends.
 */
package com.zenrenix.taxophone.ui;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.app;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.content;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.openStarted;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.ui.about.AboutActivity;
import com.zenrenix.taxophone.ui.feedbacks.FeedbacksActivity;
import com.zenrenix.taxophone.ui.guides.GuidesActivity;
import com.zenrenix.taxophone.ui.guides.GuidesView2;
import com.zenrenix.taxophone.ui.media_viewer.ImageViewerViewImpl;
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyActivity;
import com.zenrenix.taxophone.ui.privacy_policy.PrivacyPolicyViewImpl;
import com.zenrenix.taxophone.ui.settings.SettingsActivity;
import com.zenrenix.taxophone.ui.tariffs.TariffsActivity;
import com.zenrenix.taxophone.view.activities.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.auth.AuthStorage;
import app.client.ClientInfoRepository;
import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.startup.SessionDataLoader;
import app.storage.CacheProvider;
import io.reactivex.Single;

/** The informational screens open from their starters and show their first screen. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void settingsShowsItsRows() {
        SettingsActivity.launch(app());
        SettingsActivity activity = openStarted(SettingsActivity.class);
        // The language row being shown proves the settings rows were inflated and laid out
        // visibly, not only that the view class matches.
        assertTrue(content(activity) instanceof settings.SettingsView);
        assertTrue(activity.findViewById(R.id.layout_settings_change_language).isShown());
    }

    /** The theme row opens the mode list; the mode tapped there is stored, and leaving the list applies it. */
    @Test
    public void themeRowOpensTheModesAndThePickedModeIsStoredAndApplied() {
        // The default night mode is static in AppCompatDelegate and outlives this test, so it is
        // saved here and restored in finally.
        int nightModeBefore = AppCompatDelegate.getDefaultNightMode();
        try {
            SettingsActivity.launch(app());
            SettingsActivity activity = openStarted(SettingsActivity.class);
            View modes = activity.findViewById(R.id.light_mode_select_view);
            assertFalse(modes.isShown());

            // tap sends real touch events through the window, so the anchor opens the list only if
            // nothing covers it.
            tap(activity, activity.findViewById(R.id.day_night_change_anchor));
            assertTrue("the mode list did not open", modes.isShown());
            assertFalse(activity.findViewById(R.id.scrollable_container).isShown());

            // The night entry is looked up by its localized label inside the mode list only.
            // Tapping it must store DarkMode.DARK in the session loader before anything is
            // applied.
            tap(activity, viewWithText(modes, activity.getString(R.string.day_night_sittings_msg_night)));
            assertEquals(DarkMode.DARK, SessionDataLoader.getInstance().getDarkMode());

            // Back from the list applies it. The looper is not run after: AppCompat would recreate
            // every activity earlier tests in this JVM left registered with it.
            View back = activity.findViewById(R.id.top_bar_back_button_image_view);
            assertTrue(back.isShown());
            // The default mode is asserted straight after the click, so the back handler has to
            // apply it synchronously, within the click itself.
            back.performClick();
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
            assertTrue("the settings rows are not back", activity.findViewById(R.id.scrollable_container).isShown());
        } finally {
            AppCompatDelegate.setDefaultNightMode(nightModeBefore);
        }
    }

    /**
     * The client's profile update, taken in the place of the request (which stops at native-lib),
     * for a test run with {@code @Config(instrumentedPackages = "app.client", shadows = ProfileUpdate.class)}.
     */
    @Implements(ClientInfoRepository.class)
    public static class ProfileUpdate {
        /**
         * Static and nullable: null means no profile update was called. It is reset to null before
         * the tap, so the assert sees only this test's call.
         */
        static Boolean emailInforming;

        @Implementation
        protected Single<Boolean> updateClientProfile(String name, String email, String birthday, boolean emailInformingEnabled,
                                                      String paymentGateOwnerId, Boolean disableSms, Boolean disableCallback) {
            // Single.never gives the caller neither success nor error, so the screen stays waiting
            // and no reply handling runs.
            emailInforming = emailInformingEnabled;
            return Single.never();
        }
    }

    /** Turning SMS off keeps the email informing the client has on. */
    @Test
    @Config(instrumentedPackages = "app.client", shadows = ProfileUpdate.class)
    public void smsSwitchKeepsTheClientsEmailInforming() throws Exception {
        try {
            // The manager is reset before seeding, so settings cached by earlier tests do not
            // decide whether the SMS row shows. The can_disable_sms setting is stored under the
            // program key that preferences name as the last one, and the two keys must match.
            CustomizationManager.getInstance().reset();
            PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
            CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                    "{\"can_disable_sms\":true}").getAsJsonObject()), "vtm-1");
            AuthStorage.setPhoneNumber("+79001234567");
            ClientInfo client = new Gson().fromJson("{\"id\":5,\"name\":\"Anna\",\"client_type\":\"individual\","
                    + "\"email\":\"anna@example.com\",\"use_email_informing\":true}", ClientInfo.class);
            // The repository is filled through its private fetch callback, as a server reply would
            // fill it, with a mutable list holding one client whose email informing is on.
            ReflectionHelpers.callInstanceMethod(ClientInfoRepository.getInstance(), "onClientsFetched",
                    ReflectionHelpers.ClassParameter.from(List.class, new ArrayList<>(Collections.singletonList(client))));
            ProfileUpdate.emailInforming = null;

            SettingsActivity.launch(app());
            SettingsActivity activity = openStarted(SettingsActivity.class);
            View sms = activity.findViewById(R.id.layout_settings_disable_sms);
            assertTrue("no SMS row", sms.isShown());
            sms.performClick();

            // The update must carry TRUE, the client's existing setting; false here would mean
            // that switching SMS off also turned email informing off.
            assertEquals(Boolean.TRUE, ProfileUpdate.emailInforming);
        } finally {
            // The repository, phone number and customization singletons are cleared even on
            // failure, so later tests see no client.
            ClientInfoRepository.getInstance().clearClients();
            AuthStorage.clearPhoneNumber();
            CustomizationManager.getInstance().reset();
        }
    }

    @Test
    public void aboutTariffsFeedbacksShowTheirViews() {
        AboutActivity.start(app());
        // Each starter records one intent and openStarted consumes it, so every starter must be
        // followed by its own openStarted before the next starter runs.
        assertTrue(content(openStarted(AboutActivity.class)) instanceof app.about.AboutView2);

        TariffsActivity.start(app());
        assertTrue(content(openStarted(TariffsActivity.class)) instanceof app.ui.tariffs.TariffsView);

        FeedbacksActivity.start(app());
        assertTrue(content(openStarted(FeedbacksActivity.class)) instanceof ui.feedbacks.screen.FeedbackView);

    }

    @Test
    public void guidesShowThePager() {
        GuidesActivity.open(app(), false, false);
        GuidesActivity activity = openStarted(GuidesActivity.class);
        assertTrue(content(activity) instanceof GuidesView2);
        // The pager must be shown, not only present, so the guides view has actually displayed its
        // first page.
        assertTrue(activity.findViewById(R.id.guides_pager).isShown());
    }

    @Test
    public void mediaViewerShowsTheImageGrid() {
        // The viewer is started with both arguments null and must still build its image grid.
        MediaViewerActivity.start(app(), null, null);
        MediaViewerActivity activity = openStarted(MediaViewerActivity.class);
        assertTrue(content(activity) instanceof ImageViewerViewImpl);
        assertTrue(activity.findViewById(R.id.media_viewer_images_recycler).isShown());
    }

    /** An updated policy keeps the user on the screen until it is accepted. */
    @Test
    public void updatedPrivacyPolicyMustBeAccepted() {
        // openPolicy takes an Activity host, so the started intent is read from that host's shadow
        // rather than through openStarted.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        PrivacyPolicyActivity.openPolicy(host, 1);
        Intent intent = shadowOf(host).getNextStartedActivity();
        PrivacyPolicyActivity activity = Robolectric.buildActivity(PrivacyPolicyActivity.class, intent).setup().get();
        assertTrue(content(activity) instanceof PrivacyPolicyViewImpl);

        // Back before accepting must leave the activity running: an updated policy cannot be left
        // that way.
        activity.onBackPressed();
        assertFalse(activity.isFinishing());

        View accept = activity.findViewById(R.id.privacy_policy_accept);
        assertEquals(View.VISIBLE, accept.getVisibility());
        // Accepting is the only exit: it finishes the screen and starts MainActivity.
        accept.performClick();
        assertTrue(activity.isFinishing());
        assertEquals(MainActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
