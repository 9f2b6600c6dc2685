/*
 * Bootstraps the Android application process: the base context is wrapped for the chosen language,
 * then onCreate runs shared setup, stores the static instance, applies the night mode and may
 * restart the process. If no restart happens, it goes on to enable crash reporting, build the API
 * service provider, restore preferences and initialize the Maps SDK. The companion exposes the
 * stored instance as a global context, which is only valid once onCreate has assigned it.
 */
package com.zenrenix.taxophone

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import androidx.appcompat.app.AppCompatDelegate
import base.BaseApplication
import app.analytics2.PromoAnalytics
import app.language.LanguageManager
import app.log.AppLogger
import app.map.MapSettings
import app.network3.ApiServiceProvider
import app.prefs.PreferencesStore
import app.startup.SessionDataLoader
import setup.AppInitializer
import app.util3.SystemUtils
import analytics.AnalyticsTracker
import com.google.android.gms.maps.MapsInitializer
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.map.maps.GoogleMapView

class TaxophoneApplication : BaseApplication() {

    /**
     * Assigned in onCreate, so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var injector: ApiServiceProvider

    private fun initCrashlytics() {
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true)
        PromoAnalytics.init()
    }

    /** Initialize google maps service  */
    private fun initGoogleMaps() {
        val mapProvider = MapSettings.getInstance().mapProvider
        val isOfflineMapEnabled = MapSettings.getInstance().isOfflineMapEnabled
        // The Maps SDK is initialized only when offline maps are off and the provider is one of
        // these five, so any other provider skips it.
        if (!isOfflineMapEnabled && (mapProvider == MapSettings.MapProvider.GOOGLE ||
                    mapProvider == MapSettings.MapProvider.GOOGLE_SATELLITE ||
                    mapProvider == MapSettings.MapProvider.CUSTOM ||
                    mapProvider == MapSettings.MapProvider.DOUBLE_GIS ||
                    mapProvider == MapSettings.MapProvider.OSM)
        ) {
            MapsInitializer.initialize(
                applicationContext,
                MapsInitializer.Renderer.LATEST
            ) { renderer: MapsInitializer.Renderer ->
                val rendererStr: String
                // The callback only logs which renderer was granted, and any value other than
                // LATEST or LEGACY returns without logging.
                rendererStr = when (renderer) {
                    MapsInitializer.Renderer.LATEST -> "The latest version of the renderer is used"
                    MapsInitializer.Renderer.LEGACY -> "The legacy version of the renderer is used"
                    else -> return@initialize
                }
                AppLogger.getInstance().debug(GoogleMapView::class.java, rendererStr)
            }
        }
    }

    /** Initialize all context shared outer services  */
    private fun initServices() {
        // Restore preferences
        PreferencesStore.restoreOnVersionChange()

        AppLogger.getInstance().reportError()
    }

    /*
     * Restart application
     */
    private fun restartApplication() {
        val packageManager = applicationContext.packageManager
        if (packageManager != null) {
            val intent = packageManager.getLaunchIntentForPackage(packageName)
            if (intent != null) {
                // Clears the task and relaunches the launcher activity, then exits the process so
                // the new start runs onCreate again from a fresh state. If no launch intent is
                // found, startup simply continues.
                startActivity(Intent.makeRestartActivityTask(intent.component))
                Runtime.getRuntime().exit(0)
            }
        }
    }

    companion object {

        /**
         * Static instance to provide global context from everywhere
         */
        private lateinit var application: TaxophoneApplication

        @JvmStatic
        fun getApplication(): TaxophoneApplication {
            // Throws if called before onCreate has assigned the instance.
            return application
        }

        @JvmStatic
        fun instance(): Context {
            return getApplication()
        }
    }

    private fun applyThemeFromSettings() {
        // Below Android Q the app is forced to light mode and the stored DarkMode is ignored.
        if (SystemUtils.isQOrHigher().not()) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        } else {
            val darkMode = SessionDataLoader.getInstance().getDarkMode()
            if (darkMode != null) {
                applyDarkMode(darkMode)
            }
        }
    }

    private fun applyDarkMode(darkMode: DarkMode?) {
        // A null value leaves the current default night mode unchanged.
        darkMode?.let {
            when (it) {
                DarkMode.DARK -> {
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES
                    )
                }

                DarkMode.WHITE -> {
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_NO
                    )
                }

                DarkMode.SYSTEM -> {
                    AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
                    )
                }

                else -> {}
            }
        }
    }

    fun initAnalytics() {
        PreferencesStore.preserveSessionData()
    }

    protected override fun attachBaseContext(base: Context) {
        // Runs before onCreate, so every resource lookup through the application context already
        // uses the language returned by the wrapper.
        super.attachBaseContext(LanguageManager.getInstance().wrapContext(base))
    }

    override fun onCreate() {
        super.onCreate()

        AppInitializer.setup(this)

        application = this

        applyThemeFromSettings()

        if (SessionDataLoader.getInstance().isNeedToRestart) {
            // The flag is cleared before restarting so the relaunched process does not restart
            // again in a loop.
            SessionDataLoader.getInstance().setNeedToRestart(false)
            restartApplication()
        }

        application = this
        // Perform first initialization
        initCrashlytics()

        // Created only after the restart check, because a restart ends the process before this
        // point.
        injector = ApiServiceProvider(this)

        initServices()
        initGoogleMaps()

        AnalyticsTracker.getInstance().logAppInit()
    }
}
