/*
 * Drives CardAgreementDialog under Robolectric and records which Listener callbacks fire, in
 * order, for each button sequence. A shadow of PaymentApiClient returns a link in meta.text as the
 * agreement reply. The client singleton is cleared before and after each test, so the next client
 * is built with the shadow. The IO scheduler is a trampoline, so the agreement request completes
 * before any view is tapped.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import app.payment3.PaymentApiClient;
import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import retrofit2.Response;

/**
 * The card agreement dialog as the payment screens show it (not cancelable), with the agreement
 * link given in the place of the payment API's reply.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.payment3", shadows = CardAgreementDialogTest.AgreementReply.class)
public class CardAgreementDialogTest {

    @Implements(PaymentApiClient.class)
    public static class AgreementReply {
        @Implementation
        protected Response getAgreement(String jwtToken, String referenceId) {
            // Returns the same body for every call, whatever token or reference id is passed.
            return Response.success(JsonParser.parseString("{\"meta\":{\"text\":\"https://pay.example/agreement\"}}").getAsJsonObject());
        }
    }

    /**
     * Callback names in firing order, compared as a whole list so that an extra or missing dismiss
     * fails the test.
     */
    private final List<String> calls = new ArrayList<>();
    private CardAgreementDialog dialog;

    @Before
    public void showDialog() {
        // A cached client may have been built without the shadow; clearing it forces a fresh one.
        ReflectionHelpers.setStaticField(PaymentApiClient.class, "instance", null);
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        dialog = new CardAgreementDialog();
        // Matches how the payment screens show the dialog, so only its own buttons can close it.
        dialog.setCancelable(false);
        dialog.setListener(new CardAgreementDialog.Listener() {
            @Override public void onCancel() { calls.add("cancel"); }
            @Override public void onAgreed(String agreement) { calls.add("agreed"); }
            @Override public void onError(int message) { calls.add("error"); }
            @Override public void onDismiss() { calls.add("dismiss"); }
        });
        dialog.show(activity.getSupportFragmentManager(), "CARD_AGREEMENT_DIALOG_TAG");
        // Runs the show transaction and the posted reply before any tap.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // Leaves no client built under this shadow for later tests.
        ReflectionHelpers.setStaticField(PaymentApiClient.class, "instance", null);
    }

    private void tap(int id) {
        // requireDialog throws if the dialog is not showing; idling after the click lets the
        // posted callbacks run.
        dialog.requireDialog().findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** OK with the box unchecked does nothing, so closing with Cancel afterwards is reported in full. */
    @Test
    public void okWithoutTheBoxLeavesTheDismissalReported() {
        View ok = dialog.requireDialog().findViewById(R.id.card_agreement_ok);
        // OK is enabled even with the box unchecked, so the test shows that the click itself is
        // ignored.
        assertTrue(ok.isEnabled());

        tap(R.id.card_agreement_ok);
        tap(R.id.card_agreement_cancel);

        // Cancel reports cancel and then dismiss; the earlier OK added nothing.
        assertEquals(List.of("cancel", "dismiss"), calls);
    }

    @Test
    public void agreeingIsNotReportedAsADismissal() {
        tap(R.id.card_agreement_check);
        tap(R.id.card_agreement_ok);

        // Checking the box and then pressing OK reports agreed alone, with no dismiss after it.
        assertEquals(List.of("agreed"), calls);
    }
}
