/*
 * Checks that saving the stored agreement through AgreementPresenterImpl, then firing the action
 * of the message it shows, starts a view intent for the exact Downloads entry written. The test
 * puts a PDF header in AgreementPdfStorage and makes IO work run inline. It registers an output
 * stream for the expected MediaStore URI and collects each action the view receives in
 * showMessage. The scheduler hook is global, so it is reset after the test.
 */
package app.agreement;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;

import androidx.fragment.app.FragmentActivity;

import com.zenrenix.taxophone.provider.order_provider.internal.AgreementPdfStorage;
import com.zenrenix.taxophone.view.activities.base.BaseActivity;
import com.zenrenix.taxophone.view.view.main_menu.TopBarView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

/**
 * Saving the agreement to Downloads and opening it from the message that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class AgreementPresenterImplTest {

    @After
    public void tearDown() {
        // The IO scheduler hook set in the test is process-wide; without this reset, later tests
        // in the same runner would keep running IO work on the calling thread.
        RxJavaPlugins.reset();
    }

    /** The message's Open action views the agreement file just saved, not a bare folder name. */
    @Test
    public void openAfterSavingViewsTheSavedAgreement() {
        // A trampoline makes the presenter's IO work run on the calling thread, so the save has
        // finished before the main looper is idled.
        RxJavaPlugins.setIoSchedulerHandler(scheduler -> Schedulers.trampoline());
        // Puts a small PDF header in the agreement storage so the presenter has bytes to save.
        AgreementPdfStorage.saveBase64Agreement(Base64.encodeToString("%PDF-1.4".getBytes(), Base64.DEFAULT));
        Application app = RuntimeEnvironment.getApplication();
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // The first insert in a test gets id 1; the saved bytes go to a stream kept here.
        Uri saved = Uri.parse(MediaStore.Downloads.EXTERNAL_CONTENT_URI + "/1");
        // Gives the shadow resolver a stream to return for the expected URI, so the write has
        // somewhere to go.
        shadowOf(app.getContentResolver()).registerOutputStream(saved, new ByteArrayOutputStream());
        // Collects every action passed to showMessage; the test fires the first one.
        List<Function0<Unit>> actions = new ArrayList<>();
        AgreementPresenterImpl presenter = new AgreementPresenterImpl(activity);
        // Only showMessage matters here; the other view callbacks do nothing.
        presenter.attachView(new AgreementView() {
            @Override public void initTopBar(TopBarView topBarView, BaseActivity.VoidCallback onBack) { }
            @Override public void setLoadingVisible(boolean visible) { }
            @Override public void setPreviewBitmap(Bitmap bitmap) { }
            @Override public void setSaveAction(Function0<Unit> action) { }
            @Override public void showMessage(String text, String actionText, Function0<Unit> action) { actions.add(action); }
        });

        presenter.saveAgreement();
        // Runs the posted main-thread work, where the presenter reports the save through
        // showMessage.
        ShadowLooper.idleMainLooper();
        // If the save showed no message, the list is empty and this throws
        // IndexOutOfBoundsException.
        actions.get(0).invoke();

        // The open action may come wrapped in a chooser, so the inner intent is taken from
        // EXTRA_INTENT before the checks.
        Intent started = shadowOf(activity).getNextStartedActivity();
        Intent open = Intent.ACTION_CHOOSER.equals(started.getAction())
                ? started.getParcelableExtra(Intent.EXTRA_INTENT) : started;
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("application/pdf", open.getType());
        // Must equal the inserted Downloads URI ending in /1, not a folder.
        assertEquals(saved, open.getData());
    }
}
