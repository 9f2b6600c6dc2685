package app.injection

import android.content.Context
import app.pin.PinCodeContract
import app.pin.PinCodeView
import app.pin.PinContract
import app.pin.PinPresenter

/**
 * Builds the PIN code screen's presenter and view, each bound to the Context given here.
 */
class PinCodeModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createPinCodePresenter(): PinContract = PinPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createPinCodeView(): PinCodeContract = PinCodeView(context)
}
