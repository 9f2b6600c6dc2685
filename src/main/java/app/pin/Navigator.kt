/*
 * These are the calls the presenter makes on the screen's host: close it, focus the input, toggle
 * loading, and show an error given as a string resource id.
 */
package app.pin

import androidx.annotation.StringRes

/**
 * What the PIN screen's host does for the presenter.
 */
interface Navigator {
    fun finish()

    fun focusCodeInput()

    fun setLoading(loading: Boolean)

    fun showErrorMessage(@StringRes message: Int)

    /** The account is gone: leave for the unregistered start. */
    fun showUnregistered()
}
