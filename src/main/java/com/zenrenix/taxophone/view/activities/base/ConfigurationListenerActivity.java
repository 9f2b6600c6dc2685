/*
 * Wraps the base context with the selected language and records the language code at creation. On
 * each resume it compares that code with the current one and recreates the activity when they
 * differ, so text is reloaded in the new language. It also sets a view's over-scroll mode by
 * platform level.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import app.language.LanguageManager;

import app.log.AppLogger;

class ConfigurationListenerActivity extends PromotionActivity
{
	private String savedLanguage;

	protected void applyOverScrollMode(View view) {
		if (view != null) {
			// Above API 30 (R) over-scroll is always on; on R and below it is off.
			int mode = Build.VERSION.SDK_INT > Build.VERSION_CODES.R ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER;
			view.setOverScrollMode(mode);
		}
	}

	@Override
	protected void attachBaseContext(Context base) {
		super.attachBaseContext(LanguageManager.getInstance().wrapContext(base));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		try
		{
			// If reading the code throws, savedLanguage stays null and onResume never recreates
			// this activity.
			savedLanguage = LanguageManager.getInstance().getSelectedCode(this);
		}
		catch (RuntimeException exc)
		{
			AppLogger.getInstance().logException(exc);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		if (savedLanguage != null && !savedLanguage.equals(LanguageManager.getInstance().getSelectedCode(this)))
			recreate();
	}
}
