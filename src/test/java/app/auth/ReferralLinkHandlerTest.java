/*
 * Checks ReferralLinkHandler, which reads app links, and how AuthProvider keeps a
 * mail-confirmation link. A promo link seen during the first run sets the install referrer. After
 * markFirstRunDone, a promo link only offers its code, and other content values are ignored.
 */
package app.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import auth.AuthProvider;

/**
 * App links the start screen hands to AuthProvider: mail confirmation and promo (fblink) content.
 */
@RunWith(RobolectricTestRunner.class)
public class ReferralLinkHandlerTest {

    /**
     * JUnit creates a new test object for each method, so every test starts with a fresh handler
     * still in its first-run state.
     */
    private final ReferralLinkHandler links = new ReferralLinkHandler();

    @Test
    public void mailConfirmationLinkIsKeptForTheAuthScreen() {
        Uri link = Uri.parse("https://taxi.example/mail_confirmed/");
        // The AuthProvider singleton keeps the link so that isAuthIntent recognizes a VIEW intent
        // for it.
        AuthProvider.getInstance().handleDeepLink(link);
        assertTrue(AuthProvider.getInstance().isAuthIntent(new Intent(Intent.ACTION_VIEW, link)));
        // The kept link is cleared so the singleton's state does not leak into other tests.
        AuthProvider.getInstance().clearMailConfirmedUri();

        // two path segments are not an app link
        links.handleUri(Uri.parse("https://taxi.example/mail_confirmed/again"));
        assertNull(links.getMailConfirmedUri());
    }

    @Test
    public void firstPromoLinkOnFirstRunBecomesTheInstallReferrer() {
        // The link carries content=fblink, item=promo and the code in data.
        links.handleUri(Uri.parse("https://taxi.example/?content=fblink&item=promo&data=SPRING"));
        assertEquals("SPRING", links.getInstallReferrer().getCode());
        assertEquals("SPRING", links.getCodeFromLink());
        assertTrue(links.isPromoContent());

        // A second promo link does not replace the first code: both the referrer and the offered
        // code stay "SPRING".
        links.handleUri(Uri.parse("https://taxi.example/?content=FBLINK&item=promo&data=OTHER"));
        assertEquals("SPRING", links.getInstallReferrer().getCode());
        assertEquals("SPRING", links.getCodeFromLink());
    }

    @Test
    public void contentLinkWithItsPromoInTheQueryKeepsTheCode() {
        // A path named "content" with item and data in the query is read in the same way as the
        // content parameter.
        links.handleUri(Uri.parse("https://taxi.example/content?item=promo&data=SUMMER"));
        assertEquals("SUMMER", links.getInstallReferrer().getCode());
        assertEquals("SUMMER", links.getCodeFromLink());
    }

    @Test
    public void afterTheFirstRunPromoContentOnlyOffersItsCode() {
        // From here on the handler behaves as it does after the first run.
        links.markFirstRunDone();
        // A news item is flagged as a news link and offers no code.
        links.handleUri(Uri.parse("https://taxi.example/?content=fblink&item=news&data=news"));
        assertTrue(links.isNewsLink());
        assertNull(links.getCodeFromLink());

        links.handleUri(Uri.parse("https://taxi.example/?content=fblink&item=promo&data=AUTUMN"));
        // After the first run no install referrer is created, yet the promo code is still offered.
        assertNull(links.getInstallReferrer());
        assertEquals("AUTUMN", links.getCodeFromLink());
        // other content values are no app link
        links.handleUri(Uri.parse("https://taxi.example/?content=banner&item=promo&data=WINTER"));
        // The banner link is ignored, so the data from the previous promo link remains.
        assertEquals("AUTUMN", links.getDataFromContentUri());
    }
}
