/*
 * Opens the language picker, picks the last language LanguageManager lists, confirms it in the
 * dialog, then checks the manager's selected code and the locale of a context wrapped by the
 * manager. IO and main-thread work run inline on the trampoline scheduler, so loading and UI
 * updates finish within each call. Computation work goes to a TestScheduler that is never
 * advanced, so the delayed language-changed signal is held and its handler does not run during the
 * test. Both plugin sets are reset after each test.
 */
package com.zenrenix.taxophone.ui.select_lang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import org.robolectric.RuntimeEnvironment;

import app.language.LanguageManager;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.locale_provider.models.Language;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.android.plugins.RxAndroidPlugins;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.schedulers.TestScheduler;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

/**
 * Each test relies on the handlers installed in schedulers(); without the held computation
 * scheduler, the language-changed signal would be free to fire.
 */
@RunWith(RobolectricTestRunner.class)
public class SelectLangActivityTest {

    /** Holds the delayed "language changed" signal, whose handler restarts the app's process. */
    private final TestScheduler delayed = new TestScheduler();

    @Before
    public void schedulers() {
        // On the trampoline scheduler, IO work such as loading languages finishes before the call
        // that starts it returns.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        // Delayed work is queued on the held scheduler, which this test never advances.
        RxJavaPlugins.setComputationSchedulerHandler(s -> delayed);
        // Main-thread callbacks also run inline, so the list is filled by the time the activity's
        // setup returns.
        RxAndroidPlugins.setMainThreadSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void reset() {
        // Resets both plugin sets; otherwise the trampoline and the held scheduler would carry
        // over into other test classes in the same JVM.
        RxJavaPlugins.reset();
        RxAndroidPlugins.reset();
    }

    /** Picking a language and confirming it stores it as the app's language. */
    @Test
    public void choosingALanguageChangesTheAppLanguage() {
        Application app = RuntimeEnvironment.getApplication();
        SelectLangActivity.Companion.start(Robolectric.buildActivity(Activity.class).setup().get());
        Intent intent = shadowOf(app).getNextStartedActivity();
        SelectLangActivity activity = Robolectric.buildActivity(SelectLangActivity.class, intent).setup().get();

        RecyclerView list = activity.findViewById(R.id.select_lang_list);
        // The same list the screen shows, read synchronously through blockingGet; with IO on the
        // trampoline, this does not block.
        List<Language> languages = LanguageManager.getInstance().loadLanguages().blockingGet();
        // The last language is picked so that it differs from the current one; if it happened to
        // be the current selection, the assertNotEquals below fails before anything is clicked.
        int pick = languages.size() - 1;
        Language chosen = languages.get(pick);
        assertNotEquals(chosen.getLocaleCode(), LanguageManager.getInstance().getSelectedLanguageCode());

        ShadowLooper.idleMainLooper();
        // A RecyclerView binds no rows until it is measured and laid out; an exact 1000×4000 size
        // gives room for every row, so the row at pick has a view holder.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 4000);
        // Returns null for a row that was not laid out, which is why the measure and layout above
        // must come first.
        RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(pick);
        row.itemView.findViewById(R.id.item_lang_view).performClick();
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = null;
        // The last DialogFragment in the manager's list is taken as the confirmation dialog opened
        // by the click.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) dialog = (DialogFragment) f;
        }
        assertTrue("no confirmation dialog", dialog != null);
        // app_dialog_0 is the dialog button that confirms the change; the assertions below fail if
        // it does not.
        dialog.getView().findViewById(R.id.app_dialog_0).performClick();
        ShadowLooper.idleMainLooper();

        // The stored selection now equals the picked language's locale code.
        assertEquals(chosen.getLocaleCode(), LanguageManager.getInstance().getSelectedLanguageCode());
        // Screens (and the app, on its restart) are built on a context the app puts in that language.
        assertEquals(chosen.getLocaleCode(), LanguageManager.getInstance().wrapContext(app)
                .getResources().getConfiguration().getLocales().get(0).getLanguage());
    }
}
