package app.dialog2;

import android.text.TextUtils;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.log.AppLogger;

import com.zenrenix.taxophone.view.activities.base.DialogsActivity;

public class AppDialogFragment extends DialogFragment {

    /**
     * Dismisses the fragment found by the provided tag if it is a {@link DialogFragment}.
     *
     * @param fragmentManager target fragment manager
     * @param tag the tag of the fragment to be dismissed
     */
    public static void dismissByTag(FragmentManager fragmentManager, String tag) {
        // A null manager or an empty tag does nothing, and a fragment under the tag that is not a
        // DialogFragment is left in place.
        if (fragmentManager != null && !TextUtils.isEmpty(tag)) {
            Fragment otherDialog = fragmentManager.findFragmentByTag(tag);
            if (otherDialog instanceof DialogFragment) {
                ((DialogFragment) otherDialog).dismiss();
            }
        }
    }

    protected void removeByTag(String tag) {
        // Without an attached activity there is no fragment manager to remove from, so a null tag
        // or a detached fragment makes this a no-op.
        if (getActivity() == null || tag == null) {
            return;
        }

        FragmentManager fragmentManager = getActivity().getSupportFragmentManager();
        Fragment toRemove = fragmentManager.findFragmentByTag(tag);
        if (toRemove != null) {
            fragmentManager.beginTransaction()
                    .remove(toRemove)
                    .commit();
        }
    }

    /**
     * Adds the dialog to the fragment manager in a transaction.
     * An {@link IllegalStateException} is logged instead of being thrown.
     *
     * @param fragmentManager {@link FragmentManager} instance.
     * @param tag Dialog tag.
     */
    public void showInTransaction(FragmentManager fragmentManager, String tag) {
        if (TextUtils.isEmpty(tag)) {
            return;
        }
        try {
            // The transaction is also added to the back stack with a null name before it is
            // committed.
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(this, tag);
            transaction.addToBackStack(null);
            transaction.commit();
        } catch (IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }
    }

    /**
     * Wrapper for usual {@link #show(FragmentManager, String)} method.
     * When the dialog cannot be shown right now, it is handed to the {@link DialogsActivity}.
     * An {@link IllegalStateException} is logged instead of being thrown.
     *
     * @param fragmentManager {@link FragmentManager} instance.
     * @param tag Dialog tag.
     * @param dialogsActivity {@link DialogsActivity} instance.
     */
    public void showSafely(FragmentManager fragmentManager, String tag, DialogsActivity dialogsActivity) {
        if (dialogsActivity == null) {
            return;
        }

        try {
            // If the host is not resumed or the manager rejects new transactions, the dialog is
            // queued in the activity instead of being shown.
            if (!dialogsActivity.isActivityResumed() || fragmentManager.isDestroyed() || fragmentManager.isStateSaved()) {
                dialogsActivity.enqueueFragment(this);
            } else {
                // The show call has its own catch so that a failure while showing is logged the
                // same way as a failure while checking the state.
                try {
                    super.show(fragmentManager, tag);
                } catch (IllegalStateException e) {
                    AppLogger.getInstance().logException(e);
                }
            }
        } catch (IllegalStateException e) {
            AppLogger.getInstance().logException(e);
        }
    }
}
