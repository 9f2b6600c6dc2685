/*
 * Runs the Application's onCreate a second time after storing a dark mode, to check that it sets
 * AppCompat's default night mode from that stored choice.
 */
package com.zenrenix.taxophone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import androidx.appcompat.app.AppCompatDelegate;

import com.zenrenix.taxophone.provider.application_provider.models.DarkMode;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.startup.SessionDataLoader;

/**
 * Process start: the manifest's Application builds the service graph and applies the
 * dark mode the user chose in an earlier run.
 */
@RunWith(RobolectricTestRunner.class)
public class TaxophoneApplicationTest {

    @Test
    public void theNextProcessStartAppliesTheChosenDarkMode() {
        TaxophoneApplication app = (TaxophoneApplication) RuntimeEnvironment.getApplication();
        // The runner has already created the application, so the injector exists before the test
        // starts.
        assertNotNull(app.injector);
        int before = AppCompatDelegate.getDefaultNightMode();
        // The stored mode and the global night mode are both saved so the finally block can
        // restore them for later tests.
        DarkMode stored = SessionDataLoader.getInstance().getDarkMode();
        SessionDataLoader.getInstance().setDarkMode(DarkMode.DARK);
        try {
            app.onCreate();
            // DARK is applied as MODE_NIGHT_YES.
            assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        } finally {
            SessionDataLoader.getInstance().setDarkMode(stored);
            AppCompatDelegate.setDefaultNightMode(before);
        }
    }
}
