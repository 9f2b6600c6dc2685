package base

import com.zenrenix.taxophone.view.activities.base.ConnectivityActivity

/**
 * Base of the stand-alone screens in com.zenrenix.taxophone.ui: each inflates its own layout and
 * puts its view into a container (attachViewById / replaceViewById), and gets snackbars, keyboard
 * control, connectivity hooks and app restart from the ConnectivityActivity chain.
 */
abstract class BaseActivity2 : ConnectivityActivity() {

    /** A failed load is retried while the device is offline; online, the error is shown. */
    open fun onError(e: Throwable?): Boolean = !isNetworkAvailable
}
