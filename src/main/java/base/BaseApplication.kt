package base

import android.app.Application

/**
 * Parent of the app's Application class. The app's own start-up lives in TaxophoneApplication;
 * this level only marks the application type that the rest of the code names.
 */
open class BaseApplication : Application()
