/*
 * JvmStatic lets Java call this as AppInitializer.setup; it initialises the default Firebase app.
 */
package setup

import android.app.Application
import com.google.firebase.FirebaseApp

/**
 * Start-up steps that must run before anything else in Application.onCreate: Firebase (read by
 * Crashlytics, Analytics and Messaging) is initialised from the app's resources, as its content
 * provider would do in a merged manifest.
 */
object AppInitializer {

    @JvmStatic
    fun setup(application: Application) {
        // An empty list means nothing has initialised Firebase yet; otherwise the existing apps
        // are left untouched.
        if (FirebaseApp.getApps(application).isEmpty()) {
            FirebaseApp.initializeApp(application)
        }
    }
}
