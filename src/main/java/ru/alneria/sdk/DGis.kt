/*
 * Holds the process-wide SDK context: initialize builds it once from the Android context and the
 * options, and context() returns it afterwards or throws if called before. Initialization sets up
 * logging, the default callback executor and the native library before creating the context, then
 * registers the low-memory handler.
 */
package ru.alneria.sdk

import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import ru.alneria.sdk.map.GlobalMapOptions
import ru.alneria.sdk.platform.AudioDriver
import ru.alneria.sdk.platform.HttpClient
import ru.alneria.sdk.platform.HttpOptions
import ru.alneria.sdk.platform.KeyFromAsset
import ru.alneria.sdk.platform.KeySource
import ru.alneria.sdk.platform.LogLevel
import ru.alneria.sdk.platform.LogOptions
import ru.alneria.sdk.platform.LowMemoryHandler
import ru.alneria.sdk.platform.UiThreadExecutor
import ru.alneria.sdk.platform.VendorConfig

object DGis {

    private var sdkContext: Context? = null
    private var lowMemoryHandler: LowMemoryHandler = LowMemoryHandler()

    @JvmStatic
    fun context(): Context {
        val appContext = sdkContext
        if (appContext == null) {
            throw RuntimeException("you need initialize DGis SDK first")
        }

        return appContext
    }

    /**
     * Builds the version as versionName(versionCode); for example, versionName "2.3" with code 41
     * gives "2.3(41)", and a null name gives "(41)".
     */
    private fun getAppInfo(context: android.content.Context): VendorAppInfo {
        val packageManager: PackageManager = context.packageManager
        val packageInfo: PackageInfo = packageManager.getPackageInfo(context.packageName, 0)

        return VendorAppInfo(context.packageName,
            "${packageInfo.versionName ?: ""}(${packageInfo.versionCode})")
    }

    @JvmStatic
    fun initialize(
        appContext: android.content.Context,
        httpOptions: HttpOptions = HttpOptions(),
        logOptions: LogOptions = LogOptions(LogLevel.WARNING),
        vendorConfig: VendorConfig = VendorConfig(),
        keySource: KeySource = KeySource(KeyFromAsset("dgissdk.key")),
        dataCollectConsent: PersonalDataCollectionConsent = PersonalDataCollectionConsent.GRANTED,
        httpClient: HttpClient? = null,
        audioDriver: AudioDriver? = null,
        mapOptions: GlobalMapOptions = GlobalMapOptions(),
    ): Context {
        // Only the first call does the work; later calls return the existing context and ignore
        // all their arguments.
        if (sdkContext == null) {
            Logger.init(logOptions)
            // Set before any connection can be made, because Channel.connect without an executor
            // reads defaultExecutor and fails while it is unassigned.
            defaultExecutor = UiThreadExecutor
            setGlobalApplicationContext(appContext)

            // Loaded before the context is created so that the native methods it calls can be
            // bound.
            System.loadLibrary("dgismap-12.1.0")
            sdkContext = Global.`$createContext`(
                appContext,
                getAppInfo(appContext),
                httpClient,
                audioDriver,
                httpOptions,
                logOptions, vendorConfig,
                keySource,
                dataCollectConsent,
                mapOptions
            )

            lowMemoryHandler.register(appContext)
        }

        return sdkContext!!
    }
}
