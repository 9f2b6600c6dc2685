/*
 * Shows or hides the soft keyboard through the input method service, doing nothing when the
 * service is unavailable.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.app.Activity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class KeyboardControlActivity extends StatusActivity
{
	protected void hideKeyboard(View windowToken)
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
		{
			// Hides the keyboard for the window of the given view, with no flags.
			inputMethodManager.hideSoftInputFromWindow(windowToken.getWindowToken(), 0);
		}
	}

	protected void showKeyboard(View windowToken)
	{
		InputMethodManager inputMethodManager = (InputMethodManager)getSystemService(Activity.INPUT_METHOD_SERVICE);
		if (inputMethodManager != null)
		{
			// The given view should hold input focus for the keyboard to open.
			inputMethodManager.showSoftInput(windowToken, 0);
		}
	}
}
