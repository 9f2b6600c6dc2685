/*
 * Restarts the app by turning the package's launch intent into a restart-task intent, starting it
 * and then ending the process with exit code 0. Both restart variants do nothing when the package
 * manager or launch intent is null; the keyed variant also passes a key as an extra. A separate
 * path sends the user back to the initial screen, but only when GarlaVexManager reports the group
 * missing.
 */
package com.zenrenix.taxophone.view.activities.base;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.zenrenix.taxophone.view.activities.load.InitialActivity;

import app.log.AppLogger;

import app.garlavex.GarlaVexManager;

/**
 * Activity that can relaunch the application or return the user to the initial screen.
 */
public class AppRestoringActivity extends DialogsActivity
{
    /**
     * The extra is added only for a non-empty key, so both null and "" restart without it.
     */
    protected void restartApp(String deviceKey)
    {
        PackageManager pM = getPackageManager();
        if(pM != null)
        {
            Intent intent = pM.getLaunchIntentForPackage(getPackageName());

            if(intent != null)
            {
                intent = Intent.makeRestartActivityTask(intent.getComponent());
                if(!TextUtils.isEmpty(deviceKey)) {
                    intent.putExtra("DEPARTURE_STRING", deviceKey);
                }
                startActivity(intent);
                // relaunch in a fresh task and kill the current process
                Runtime.getRuntime().exit(0);
            }
        }
    }

    protected void returnToInitialActivity()
    {
        // When the group is present nothing happens and this activity stays open.
        if (GarlaVexManager.getInstance().isGroupMissing())
        {
            try
            {
                InitialActivity.start(this);
            }
            catch (IllegalArgumentException ex)
            {
                AppLogger.getInstance().logException(ex);
            }
            // finish runs even if starting the initial screen threw, so this screen always closes
            // on this path.
            finish();
        }
    }

    /**
     * Same steps as the keyed variant but never adds the extra; because it overrides the parent
     * hook, the wrong-auth dialog button in DialogsActivity lands here.
     */
    @Override
    protected void restartApp()
    {
        PackageManager pM = getPackageManager();
        if(pM != null)
        {
            Intent intent = pM.getLaunchIntentForPackage(getPackageName());

            if(intent != null)
            {
                intent = Intent.makeRestartActivityTask(intent.getComponent());
                startActivity(intent);
                Runtime.getRuntime().exit(0);
            }
        }
    }
}
