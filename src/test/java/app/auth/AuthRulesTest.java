/*
 * Checks AuthRules' e-mail and phone checks while no service customization is loaded, so only
 * their default behaviour applies.
 */
package app.auth;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Sign-in rules as they stand while the service's customization is not loaded.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {

    @Test
    public void emailMustHaveNameDomainAndZone() {
        // Dots, a plus tag and several domain levels are accepted.
        assertTrue(AuthRules.isEmailValid("Client.Name+taxi@mail.example.ru"));
        // A domain with no zone after it is rejected.
        assertFalse(AuthRules.isEmailValid("client@mail"));
        // A space in the name part is rejected.
        assertFalse(AuthRules.isEmailValid("client mail@example.ru"));
    }

    @Test
    public void withoutStrictCheckTheEmailIsRequired() {
        // No customization: the check mode is 0, not strict, so an empty e-mail fails.
        assertFalse(AuthRules.isEmailInputValid(""));
        // Null fails in the same way as an empty string.
        assertFalse(AuthRules.isEmailInputValid(null));
        assertTrue(AuthRules.isEmailInputValid("a@b.cd"));
    }

    @Test
    public void noConfiguredPhonePatternAcceptsAnyPhone() {
        assertTrue(AuthRules.isPhoneRegexpValid("+7 900 000-00-00"));
        // With no phone pattern configured, every input passes, even null.
        assertTrue(AuthRules.isPhoneRegexpValid(null));
    }
}
