/*
 * Checks that the special transport menu, once attached to an activity, reacts to a cars bundle
 * published on the repository's event bus by showing a dialog. It also checks that confirming that
 * dialog keeps the activity open and the menu visible. The repository is a process-wide singleton,
 * so the bundle is both stored in its field and sent as an event, and is reset after each test.
 */
package app.jaldato;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundle;
import com.zenrenix.taxophone.provider.special_transport_provider.models.CarsForOrderBundleResponse;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import settings2.JaldaToRepository;

/** The special transport menu when the server's cars answer changes the order's parameters. */
@RunWith(RobolectricTestRunner.class)
public class JaldaToMenuViewTest {

    @After
    public void forgetTheBundle() {
        // The repository instance outlives the test, so without this reset the injected bundle
        // would reach later tests.
        JaldaToRepository.getInstance().resetCars();
    }

    @Test
    public void changedParametersAreConfirmedWhileNoWorkTypeIsChosen() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        JaldaToMenuView menu = new JaldaToMenuView(activity);
        activity.setContentView(menu);
        // The menu is attached before the bundle is published, and the test relies on that order.
        menu.onAttached();

        // the cars answer as the repository keeps it and announces it: a 3-hour duration
        CarsForOrderBundle bundle = new CarsForOrderBundle(new Gson().fromJson("{\"duration\":3}",
                CarsForOrderBundleResponse.class));
        // The field is set by reflection so that anything reading from the repository sees the
        // same bundle the event carries.
        ReflectionHelpers.setField(JaldaToRepository.getInstance(), "carsBundle", bundle);
        JaldaToRepository.getInstance().getBundleEventBus().onNext(bundle);
        // Runs the main-looper tasks queued by the event, so the dialog exists before the
        // fragments are searched.
        ShadowLooper.idleMainLooper();

        DialogFragment dialog = null;
        // If several dialogs were open, the last one listed is the one taken.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof DialogFragment) dialog = (DialogFragment) f;
        }
        assertTrue("no parameters-changed dialog", dialog != null);
        // app_dialog_0 is clicked as the confirming button, and idling again lets its handler run
        // before the asserts.
        dialog.requireView().findViewById(R.id.app_dialog_0).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertTrue(menu.isShown());
    }
}
