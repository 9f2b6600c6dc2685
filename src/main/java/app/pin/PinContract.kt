/*
 * The presenter receives its view and a nullable host, and then follows the screen's start, stop
 * and destroy calls.
 */
package app.pin

/**
 * Presenter of the PIN screen.
 */
interface PinContract {
    fun setView(view: PinCodeContract)

    fun setNavigator(navigator: Navigator?)

    /** Picks the page from the stored PIN and offline mode and shows it. */
    fun refreshUi()

    fun onBackPressed()

    fun onStart()

    fun onStop()

    fun onDestroy()
}
