/*
 * Tests the AuthRules checks for e-mail format, for the e-mail field under the service's check
 * mode, and for the phone pattern. Cases run with no customization loaded unless they cache one
 * under the key stored as LastProgramKey. The manager is reset after each test, so a loaded
 * customization does not carry over.
 */
package app.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * Sign-in rules as they stand while the service's customization is not loaded, unless a case
 * loads one.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    @After
    public void tearDown() {
        // Drops any customization a case loaded, so the next test again sees none.
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void emailMustHaveNameDomainAndZone() {
        // A dot and a plus in the name and a multi-part domain are accepted; a missing zone or a
        // space is rejected.
        assertTrue(AuthRules.isEmailValid("Client.Name+taxi@mail.example.ru"));
        assertFalse(AuthRules.isEmailValid("client@mail"));
        assertFalse(AuthRules.isEmailValid("client mail@example.ru"));
    }

    @Test
    public void withoutStrictCheckTheEmailMayBeLeftEmpty() {
        // No customization: the check mode is 0, not strict, so an empty e-mail passes.
        assertTrue(AuthRules.isEmailInputValid(""));
        assertTrue(AuthRules.isEmailInputValid(null));
        assertTrue(AuthRules.isEmailInputValid("a@b.cd"));
        assertFalse(AuthRules.isEmailInputValid("client@mail"));
    }

    @Test
    public void strictCheckRequiresTheEmail() {
        // Reset first so the manager reads the customization cached below and not a state it read
        // earlier.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // Check mode 2 is cached under the same key just stored as the last program, so the
        // manager finds it.
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"email_for_sending_check\":2}").getAsJsonObject()), "vtm-1");

        assertFalse(AuthRules.isEmailInputValid(""));
        // Under mode 2 a null or empty e-mail fails, while a well-formed one still passes.
        assertFalse(AuthRules.isEmailInputValid(null));
        assertTrue(AuthRules.isEmailInputValid("a@b.cd"));
    }

    @Test
    public void noConfiguredPhonePatternAcceptsAnyPhone() {
        assertTrue(AuthRules.isPhoneRegexpValid("+7 900 000-00-00"));
        // With no pattern configured, even null passes.
        assertTrue(AuthRules.isPhoneRegexpValid(null));
    }
}
