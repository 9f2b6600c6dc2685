/*
 * Swaps the fragment in a container with a fade animation. Replacements added to the back stack
 * commit and then flush pending transactions; the others commit synchronously with commitNow.
 */
package com.zenrenix.taxophone.view.activities.base;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.zenrenix.taxophone.R;

public class FragmentsActivity extends KeyboardControlActivity
{
	protected void replaceFragment(int viewId, Fragment newFragment, boolean addToBackStack)
	{
		FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
		transaction.setCustomAnimations(R.anim.fragment_opacity_transition_animation_enter, R.anim.fragment_opacity_transition_animation_exit);
		transaction.replace(viewId, newFragment);
		// commitNow does not allow addToBackStack, so back-stack replacements use commit and then
		// a flush.
		if (addToBackStack)
		{
			transaction.addToBackStack(null);
			try
			{
				// After state is saved, commit throws, so commitAllowingStateLoss is used; the
				// catch retries the same way if commit still fails.
				if (getSupportFragmentManager().isStateSaved())
					transaction.commitAllowingStateLoss();
				else
					transaction.commit();
			}
			catch (IllegalStateException ex)
			{
				transaction.commitAllowingStateLoss();
			}
			// The flush attaches the new fragment before this method returns.
			getSupportFragmentManager().executePendingTransactions();
		}
		else
			transaction.commitNow();
	}
}
