/*
 * Hosts a PIN screen that inflates a layout holding one container and swaps a code input, reset or
 * info child into it according to displayMode. The caller provides the top bar and the child
 * listeners through the setup methods. Those methods must run before showDisplayMode,
 * setPinInfoState, setTitle or setTopBarVisible, because the lateinit fields they touch throw
 * until assigned. One info view serves the INTRO, FINGER_INFO and FACE_INFO modes, differing only
 * in the InfoMode set on it.
 */
package app.pin

import address.model.ButtonStyle
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.ui.pin.PinCodeView as CodeInputView
import app.ui.pin.PinInfoView
import app.ui.pin.PinResetView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class PinCodeView(context: Context) : OverScrollContainer(context), PinCodeContract {
    /**
     * Assigned by bindContainer during construction, so it is ready as soon as the constructor
     * returns.
     */
    lateinit var containerLayout: FrameLayout
    private lateinit var codeInputView: CodeInputView
    private lateinit var codeResetView: PinResetView
    private lateinit var pinInfoView: PinInfoView
    private lateinit var topBarView: TopBarView

    /**
     * Starting at NONE means showDisplayMode shows nothing until a caller sets a real mode.
     */
    override var displayMode: DisplayMode = DisplayMode.NONE

    init {
        inflateContent()
    }

    override fun onAttached() {

    }

    private fun inflateContent() {
        // The inflated layout is added as this view's child before bindContainer runs, so
        // findViewById can find the container inside it.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_pin_code_view, this, false))
        bindContainer()
    }

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
        // Kept so that setTitle and setTopBarVisible can change the same bar later.
        this.topBarView = topBarView.apply {
            setShouldShowTitle(true)
            setBackButtonState(true, false)
            applyTitleStyle()

            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)

            // With a null callback, clicks on the bar do nothing.
            setClickListener {
                callback?.call()
            }

            onAttached()
        }
    }

    /**
     * Needs setupPinInfoView to have run first.
     */
    public fun setPinInfoState(mode: PinInfoView.InfoMode) {
        pinInfoView.setMode(mode)
        pinInfoView.onAttached()
    }

    override fun setupPinInfoView(pinInfoListener: PinInfoView.PinInfoListener) {
        pinInfoView = PinInfoView(context)
        pinInfoView.setListener(pinInfoListener)
    }

    override fun setupCodeInputView(codeInputListener: CodeInputView.PinCodeListener) {
        codeInputView = CodeInputView(context)
        codeInputView.setListener(codeInputListener)
        codeInputView.setWorkMode(CodeInputView.WorkMode.SET)
        codeInputView.onAttached()
    }

    override fun setupCodeResetView(codeResetListener: PinResetView.PinResetListener) {
        codeResetView = PinResetView(context).also {
            it.setListener(codeResetListener)
        }
    }

    override fun setTitle(title: String) {
        topBarView.apply {
            setTitle(title)
            onAttached()
        }
    }

    override fun showDisplayMode() {
        // NONE, and any other mode without a branch, falls to else and leaves the container
        // unchanged.
        when (displayMode) {
            DisplayMode.INTRO -> {
                pinInfoView.setMode(PinInfoView.InfoMode.INTRO)
                pinInfoView.onAttached()

                showInContainer(containerLayout.id, pinInfoView)
                // The INTRO branch also calls reset on the input view, so it needs
                // setupCodeInputView to have run as well as setupPinInfoView.
                codeInputView.reset()
            }
            DisplayMode.FINGER_INFO -> {
                pinInfoView.setMode(PinInfoView.InfoMode.ENROLL)
                pinInfoView.onAttached()
                showInContainer(containerLayout.id, pinInfoView)
            }
            DisplayMode.FACE_INFO -> {
                pinInfoView.setMode(PinInfoView.InfoMode.FACE)
                pinInfoView.onAttached()
                showInContainer(containerLayout.id, pinInfoView)
            }
            DisplayMode.CODE_INPUT -> {
                showInContainer(containerLayout.id, codeInputView)
            }
            DisplayMode.CODE_RESET -> {
                showInContainer(containerLayout.id, codeResetView)
            }
            else -> {}
        }
    }

    override fun setCodeInputEnabled(isEnabled: Boolean) {
        codeInputView.showError(isEnabled)
    }

    private fun bindContainer() {
        containerLayout = findViewById(R.id.pin_code_container)
    }

    override fun setTopBarVisible(isVisible: Boolean) {
        // GONE takes the bar out of layout, so its space is freed rather than left blank.
        topBarView.visibility = if (isVisible) View.VISIBLE else View.GONE
    }
}
