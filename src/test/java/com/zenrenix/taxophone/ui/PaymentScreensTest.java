/*
 * Starts AddCardActivity, FamilyActivity and AgreementActivity through their static start methods
 * and checks the first screen each one shows. ScreenTestSupport opens the started activity and
 * searches its views. The add-card case caches a customization, the family cases feed a saved card
 * straight into FamilyView2, and the agreement cases run IO work inline and either leave the PDF
 * storage empty or fill it. The customization manager and the RxJava hooks are reset after each
 * test, since both are global.
 */
package com.zenrenix.taxophone.ui;

import static com.zenrenix.taxophone.ui.ScreenTestSupport.forgetEarlierSnackbars;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.hasText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.app;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.content;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.openStarted;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.showsText;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.tap;
import static com.zenrenix.taxophone.ui.ScreenTestSupport.viewWithText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;
import com.zenrenix.taxophone.provider.payment_provider.models.CardForStorage;
import com.zenrenix.taxophone.provider.order_provider.internal.AgreementPdfStorage;
import com.zenrenix.taxophone.ui.add_card.AddCardActivity;
import com.zenrenix.taxophone.ui.agreement.AgreementActivity;
import com.zenrenix.taxophone.ui.family.FamilyActivity;
import com.zenrenix.taxophone.ui.family.FamilyView2;

import app.agreement.AgreementScreenView;
import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;
import app.ui.addcard.AddCardView;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import java.util.Collections;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;

/** The add-card, family payments and order agreement screens open from their starters on their first screen. */
@RunWith(RobolectricTestRunner.class)
public class PaymentScreensTest {

    @After
    public void reset() {
        // Drops any customization a case cached, so the next test starts with none.
        CustomizationManager.getInstance().reset();
        // Removes the trampoline IO hook that the agreement cases install.
        RxJavaPlugins.reset();
    }

    /** With the company's cards registered in the app, the card form and its button are shown. */
    @Test
    public void addCardShowsTheCardForm() {
        // The company settings as the app keeps them after loading: cached under the selected service.
        CustomizationManager.getInstance().reset();
        // The manager looks up the customization by this key, so the key must be stored under the
        // same name the customization is saved with.
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // register_card_type set to application is the setting this case runs with while it
        // expects the card form.
        CacheProvider.getInstance().saveCustomization(new Customization(1L,
                JsonParser.parseString("{\"register_card_type\":\"application\"}").getAsJsonObject()), "vtm-1");

        // The second argument is null here and start accepts it.
        AddCardActivity.start(app(), null);
        AddCardActivity activity = openStarted(AddCardActivity.class);
        // The activity's content view must be the add-card view itself.
        assertTrue(content(activity) instanceof AddCardView);
        assertTrue(activity.findViewById(R.id.card_number_edit).isShown());
        assertTrue(activity.findViewById(R.id.add_card_button).isShown());
        // No error message is shown before any input.
        assertEquals(View.GONE, activity.findViewById(R.id.add_card_error_msg).getVisibility());
    }

    @Test
    public void familyShowsItsPaymentsScreen() {
        FamilyActivity.start(app(), null);
        FamilyActivity activity = openStarted(FamilyActivity.class);
        assertTrue(content(activity) instanceof FamilyView2);
        // The title and the invite button text are compared with the string resources, so a
        // changed label fails here.
        assertEquals(activity.getString(R.string.family_payments_title),
                ((TextView) activity.findViewById(R.id.family_payments_title)).getText().toString());
        Button invite = activity.findViewById(R.id.invite_family_members);
        assertEquals(activity.getString(R.string.family_payments_invite_button), invite.getText().toString());
    }

    /** At the card limit the family still sees its saved cards to choose from, and the add row says why it is closed. */
    @Test
    public void familyAtTheCardLimitStillListsTheSavedCards() {
        // Clears snackbars left by earlier tests, so the text search finds only this test's
        // messages.
        forgetEarlierSnackbars();
        FamilyActivity.start(app(), null);
        FamilyActivity activity = openStarted(FamilyActivity.class);
        FamilyView2 view = (FamilyView2) content(activity);
        // Runs the screen's pending startup work before the payment options are set.
        ShadowLooper.idleMainLooper();
        CardForStorage card = new CardForStorage();
        card.setCardId("card-1");
        card.setNumber("**** 4242");
        // Feeds one saved card directly through the card list argument; the other arguments are
        // the fixed values this case uses.
        view.setPaymentOptions(item -> Unit.INSTANCE, () -> Unit.INSTANCE, false, null, null, null,
                true, false, false, Collections.singletonList(card), false, "", null);
        view.showPaymentsAndForm();
        ShadowLooper.idleMainLooper();

        View root = activity.getWindow().getDecorView();
        // The saved card's number must be visible even at the limit.
        assertTrue(showsText(root, card.getNumber()));
        // At the limit, tapping the add row shows the limit text.
        tap(activity, viewWithText(root, activity.getString(R.string.select_payment_options_add_card)));
        assertTrue(hasText(root, activity.getString(R.string.activity_add_card_limit)));
    }

    /** The agreement preview is drawn from the PDF the order request saved; with none, the screen says so. */
    @Test
    public void agreementWithoutASavedPdfSaysItCouldNotLoad() {
        // Keeps an error snackbar from another test from matching the text checked below.
        forgetEarlierSnackbars();
        // The PDF load runs inline, so its outcome is on screen once the activity is open.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        AgreementActivity.start(app());
        AgreementActivity activity = openStarted(AgreementActivity.class);
        assertTrue(content(activity) instanceof AgreementScreenView);
        // The loading indicator is hidden once the load has failed.
        assertEquals(View.GONE, activity.findViewById(R.id.agreement_loading).getVisibility());
        // This test stored no PDF, so the error text must be on screen.
        assertTrue(hasText(activity.getWindow().getDecorView(), activity.getString(R.string.download_agreement_error)));
    }

    /** An agreement the order download stored is rendered, and saving it is offered (the host's PDF engine is a stand-in). */
    @Test
    @Config(shadows = PdfEngineStandIn.class)
    public void storedAgreementIsRenderedWithItsSaveButton() {
        // Clears old snackbars so the absence check below is not fooled by another test's error.
        forgetEarlierSnackbars();
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // The call returns true when the bytes are stored.
        assertTrue(AgreementPdfStorage.saveBase64Agreement(ONE_PAGE_PDF));
        AgreementActivity.start(app());
        AgreementActivity activity = openStarted(AgreementActivity.class);
        // The preview holds a drawable only if a page was rendered into it.
        assertNotNull(((ImageView) activity.findViewById(R.id.agreement_preview)).getDrawable());
        assertTrue(activity.findViewById(R.id.agreement_save_button).isShown());
        // A rendered agreement shows no load error.
        assertFalse(hasText(activity.getWindow().getDecorView(), activity.getString(R.string.download_agreement_error)));
    }

    /**
     * Base64 document stored for the rendering test; the shadow below ignores the bytes it is
     * given.
     */
    private static final String ONE_PAGE_PDF = "JVBERi0xLjQKMSAwIG9iago8PCAvVHlwZSAvQ2F0YWxvZyAvUGFnZXMgMiAwIFIgPj4KZW5kb2JqCjIgMCBvYmoKPDwgL1R5cGUgL1BhZ2VzIC9LaWRzIFszIDAgUl0gL0NvdW50IDEgPj4KZW5kb2JqCjMgMCBvYmoKPDwgL1R5cGUgL1BhZ2UgL1BhcmVudCAyIDAgUiAvTWVkaWFCb3ggWzAgMCAyMDAgMjUwXSA+PgplbmRvYmoKeHJlZgowIDQKMDAwMDAwMDAwMCA2NTUzNSBmIAowMDAwMDAwMDA5IDAwMDAwIG4gCjAwMDAwMDAwNTggMDAwMDAgbiAKMDAwMDAwMDExNSAwMDAwMCBuIAp0cmFpbGVyCjw8IC9TaXplIDQgL1Jvb3QgMSAwIFIgPj4Kc3RhcnR4cmVmCjE4NgolJUVPRgo=";

    /** Robolectric has no PDF engine: this one opens any document as one blank page. */
    @Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false)
    public static class PdfEngineStandIn {
        /**
         * Accepts any descriptor and parameters without reading them.
         */
        @Implementation
        protected void create(ParcelFileDescriptor input, LoadParams params) {
        }

        @Implementation
        protected int getNumPages() {
            // Every document reports a single page.
            return 1;
        }

        @Implementation
        protected int getPageWidth(int page) {
            // Every page is 200 wide, whatever page number is asked for.
            return 200;
        }

        @Implementation
        protected int getPageHeight(int page) {
            // Every page is 250 high, so each page is 200 by 250.
            return 250;
        }

        @Implementation
        protected void retainPage(int page) {
        }

        @Implementation
        protected void releasePage(int page) {
        }

        /**
         * Leaves the bitmap untouched, so the preview is a blank page of that size.
         */
        @Implementation
        protected void renderPage(int page, Bitmap bitmap, Rect clip, Matrix transform, RenderParams params, boolean renderFormFields) {
        }

        /**
         * Has nothing to release, since create opened nothing.
         */
        @Implementation
        protected void ensurePdfDestroyed() {
        }
    }

}
