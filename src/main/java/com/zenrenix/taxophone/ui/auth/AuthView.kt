/*
 * Runs a multi-step sign-in screen inside a scrolling container: a name, phone and mail form with
 * a privacy-policy checkbox, a four-digit code keypad, mail confirmation screens and a profile
 * editor. A controller drives it through the AuthView2 methods. It records a step with
 * setDisplayState, then calls showCurrentState, whose show method hides the other steps' views
 * and, for most transitions, passes the reveal of the new views as the callback of one of those
 * hide calls. The keypad builds the code string and emits it on codeSubject once four digits are
 * typed, while Enter hands the current code to the handler from setEnterButton. Fields report
 * edits through validator callbacks and buttons through click handlers, and a global layout
 * listener tracks the soft keyboard.
 */
package com.zenrenix.taxophone.ui.auth

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Animatable
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import android.text.Editable
import android.text.TextWatcher
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateInterpolator
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.annotation.Keep
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.ConstraintSet
import app.widget.OverScrollContainer
import io.reactivex.subjects.PublishSubject
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.google.android.material.snackbar.Snackbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimations2
import com.zenrenix.taxophone.view.fragments.WebFragment
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.view.select_crew.ChatView
import app.util3.DisplayUtils
import address.model.ButtonStyle

/**
 * Labelled rows are shown and hidden through parent.parent, the TextInputLayout that wraps each
 * edit text, as the hint setters' casts show. The edit text's own visibility is a separate flag
 * that the setters write and the show methods read to decide whether that row belongs on screen,
 * so a row can be hidden while its flag still says it is wanted.
 */
class AuthView(context: Context) : OverScrollContainer(context), AuthView2, WebFragment.PageStateListener {

    companion object

    @Keep
    enum class DisplayState {
        INPUT_INFO,
        CHECK_MAIL,
        MAIL_CONFIRMED,
        CHECK_CODE,
        PROFILE,
    }

    /**
     * Selects the control the shared spinner is centred over: NONE and CLIENT_INFO use the root
     * layout's id, and every other constant uses the id of its button (START_AUTH the start
     * button, NEXT_REQUEST the next-request button, and so on).
     */
    @Keep
    enum class ProgressBarMode {
        CLIENT_INFO,
        START_AUTH,
        NEXT_REQUEST,
        PROFILE_UPDATE,
        MAIL_CONFIRMED,
        NONE,
    }

    // region views
    lateinit var rootLayout: ConstraintLayout

    /**
     * Entry-step fields; whole rows are toggled through their parent.parent TextInputLayout, while
     * hasFocus on these three picks the target in hideKeyboard.
     */
    private lateinit var nameTextInput: TextInputEditText
    private lateinit var phoneTextInput: TextInputEditText
    private lateinit var mailTextInput: TextInputEditText
    private lateinit var startAuthButton: Button
    private lateinit var acceptCheckBox: AppCompatCheckBox
    private lateinit var webViewFrame: FrameLayout

    /**
     * One spinner serves every step; showProgress re-anchors it with setProgressAnchor before
     * changing its visibility.
     */
    private lateinit var actionInProgress: ProgressBar

    private lateinit var codeInputHeader: TextView
    /**
     * Digit cells for positions 0 to 3 of code; renderCodeDigits writes one character into each,
     * or clears all four when code is null or empty.
     */
    private lateinit var codeInput0: TextView
    private lateinit var codeInput1: TextView
    private lateinit var codeInput2: TextView
    private lateinit var codeInput3: TextView

    /**
     * Underlines under the digit cells; showInputInfoState reads the first one's visibility to
     * tell whether it is leaving the code step.
     */
    private lateinit var codeInputUnderline0: View
    private lateinit var codeInputUnderline1: View
    private lateinit var codeInputUnderline2: View
    private lateinit var codeInputUnderline3: View

    private lateinit var codeInputError: TextView
    private lateinit var codeNextRequest: TextView
    private lateinit var nextRequestButton: Button

    /**
     * Shown along with the keypad; in showProfileState its hide carries the callback that reveals
     * the profile views.
     */
    private lateinit var keyboardShadowView: View

    /**
     * Digit keys; bindButtonListeners gives each one an appendDigit call with its own digit.
     */
    private lateinit var button0: Button
    private lateinit var button1: Button
    private lateinit var button2: Button
    private lateinit var button3: Button
    private lateinit var button4: Button
    private lateinit var button5: Button
    private lateinit var button6: Button
    private lateinit var button7: Button
    private lateinit var button8: Button
    private lateinit var button9: Button
    /**
     * Enter has no click listener until setEnterButton installs one, and the digit methods enable
     * it only while code has exactly four characters.
     */
    private lateinit var buttonEnter: ImageButton
    private lateinit var buttonBackSpace: ImageButton

    /**
     * Mail-step views; showInputInfoState treats a visible title as meaning the mail step is on
     * screen.
     */
    private lateinit var mailConfirmedTitle: TextView
    private lateinit var mailConfirmed: ImageView
    private lateinit var mailConfirmedButton: Button

    /**
     * Profile save button; its visibility is also driven by keyboard state and by
     * setProfileUpdateProgressState.
     */
    private lateinit var updateProfile: Button

    private lateinit var profileImage: ImageView
    private lateinit var ratingView: TextView
    lateinit var shadowView: View

    private lateinit var nameImageView: ImageView
    private lateinit var phoneImageView: ImageView
    private lateinit var mailImageView: ImageView
    private lateinit var bDayImageView: ImageView

    /**
     * Profile fields; their own visibility, set by the setProfile methods, is read back by
     * showProfileState and showProfileViews to choose which rows and icons appear.
     */
    private lateinit var profileNameTextInput: TextInputEditText
    private lateinit var profilePhoneTextInput: TextInputEditText
    private lateinit var profileMailTextInput: TextInputEditText
    private lateinit var profileBDayTextInput: TextInputEditText

    /**
     * City reset row; setCityReset toggles all five views together.
     */
    private lateinit var cityResetSupTitle: TextView
    private lateinit var cityResetTitle: TextView
    private lateinit var cityResetImageView: ImageView
    private lateinit var cityResetClickableView: View
    private lateinit var cityResetDivider: View
    // endregion

    var code: String? = null
    /**
     * Number of finished blink steps of the error text; showCodeError resets it to 0, and
     * animateCodeError stops once it passes 4.
     */
    private var codeAttempts = 0
    /**
     * Target alpha of the next blink step: false means fade to 0 and true means fade to 1. It
     * flips after each step, starting from false.
     */
    private var codeErrorVisible = false
    /**
     * Last keyboard state seen by checkKeyboardVisibility; it is updated after
     * onKeyboardVisibilityChanged runs, and updateMailPadding reads it to decide whether to open
     * the keyboard.
     */
    private var keyboardShown = false
    private var firstLoadDone = false
    private var secondLoadDone = false
    private var thirdLoadDone = false
    /**
     * Null until setupTopBar stores it, so setTopBarTitle does nothing before that call.
     */
    private var topBarView: TopBarView? = null
    /**
     * Guards setProfilePhone so the mask and validator are installed on the first call only.
     */
    private var phoneMaskApplied = false
    /**
     * isEnabled of the update button captured when progress starts, restored when progress ends.
     */
    private var updateProfileWasEnabled = false
    /**
     * Most recently created snackbar; showSnackbar dismisses it before making a new one.
     */
    private var snackbar: Snackbar? = null

    /**
     * Emits the code each time appendDigit brings it to exactly four characters. A PublishSubject
     * does not replay, so a code typed before a subscriber attaches is lost to that subscriber.
     */
    private val codeSubject: PublishSubject<String> = PublishSubject.create()

    /**
     * Starts at INPUT_INFO; it changes only through setDisplayState.
     */
    private var currentDisplayState: DisplayState = DisplayState.INPUT_INFO

    /**
     * Reports the recorded step, which may differ from what is drawn until showCurrentState has
     * run.
     */
    override fun getDisplayState(): DisplayState = currentDisplayState

    /**
     * Only records the step; call showCurrentState afterwards to animate the screen into it.
     */
    override fun setDisplayState(displayState: DisplayState) {
        currentDisplayState = displayState
    }
    /**
     * False while a profile update is in progress; onKeyboardVisibilityChanged then leaves the
     * update button's visibility alone.
     */
    private var updateProfileEnabled = true

    /**
     * All views are inflated and bound here, so every lateinit field is set before any AuthView2
     * method can be called.
     */
    init {
        initViews()
    }

    /**
     * Order matters: the layout must be added before bindViews can find its views, and the
     * listeners need the bound fields.
     */
    private fun initViews() {
        // Inflated with attachToRoot false and then added explicitly, so the layout becomes a
        // child of this container and findViewById on this container can reach it.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_auth_view, this, false))
        bindViews()
        bindButtonListeners()

        // Registers the global layout listener that tracks the soft keyboard.
        listenForKeyboard()

        // Also attaches the profile mail focus listener, so that listener is set from init as
        // well.
        setupCodeError()
    }

    /**
     * Runs on every layout pass of the tree and is never removed, so the keyboard check follows
     * every resize of the screen.
     */
    private fun listenForKeyboard() {
        viewTreeObserver.addOnGlobalLayoutListener { checkKeyboardVisibility() }
    }

    /**
     * The keyboard counts as shown when this view's height has dropped below ChatView.HEIGHT_FULL
     * by more than ChatView.KEYBOARD_HEIGHT_THRESHOLD.
     */
    private fun checkKeyboardVisibility() {
        val isKeyboardVisible: Boolean
        if (ChatView.HEIGHT_FULL - height > ChatView.KEYBOARD_HEIGHT_THRESHOLD) {
            // While the view is not shown, layout passes are ignored and keyboardShown keeps its
            // last value.
            if (!isShown) return
            isKeyboardVisible = true
        } else {
            if (!isShown) return
            isKeyboardVisible = false
        }
        // The callback runs on every layout pass with the current state, not only when the state
        // flips; keyboardShown is updated after it.
        onKeyboardVisibilityChanged(isKeyboardVisible)
        keyboardShown = isKeyboardVisible
    }

    /**
     * Acts only in the PROFILE step. There the update button goes GONE while the keyboard is up
     * and VISIBLE when it closes. While a profile update is running, its visibility is kept as it
     * is, so it stays INVISIBLE.
     */
    private fun onKeyboardVisibilityChanged(keyboardVisible: Boolean) {
        if (currentDisplayState == DisplayState.PROFILE) {
            updateProfile.visibility = if (keyboardVisible) {
                if (updateProfileEnabled) View.GONE else updateProfile.visibility
            } else {
                if (updateProfileEnabled) View.VISIBLE else updateProfile.visibility
            }
        }
    }

    /**
     * Assigns every lateinit view field; reading any of them before this has run throws
     * UninitializedPropertyAccessException.
     */
    private fun bindViews() {
        rootLayout = findViewById(R.id.root)
        nameTextInput = findViewById(R.id.auth_view_name_value)
        phoneTextInput = findViewById(R.id.auth_view_phone_value)
        mailTextInput = findViewById(R.id.auth_view_email_value)
        startAuthButton = findViewById(R.id.auth_view_start_auth)
        acceptCheckBox = findViewById(R.id.auth_view_privacy_accept)
        webViewFrame = findViewById(R.id.auth_view_privacy_content)
        actionInProgress = findViewById(R.id.auth_view_user_info_load_progress)
        codeInputHeader = findViewById(R.id.auth_view_code_input_header)
        codeInput0 = findViewById(R.id.auth_view_digit_0)
        codeInput1 = findViewById(R.id.auth_view_digit_1)
        codeInput2 = findViewById(R.id.auth_view_digit_2)
        codeInput3 = findViewById(R.id.auth_view_digit_3)
        codeInputUnderline0 = findViewById(R.id.auth_view_digit_underline_0)
        codeInputUnderline1 = findViewById(R.id.auth_view_digit_underline_1)
        codeInputUnderline2 = findViewById(R.id.auth_view_digit_underline_2)
        codeInputUnderline3 = findViewById(R.id.auth_view_digit_underline_3)
        codeInputError = findViewById(R.id.auth_view_code_input_error)
        codeNextRequest = findViewById(R.id.auth_view_next_code_request)
        nextRequestButton = findViewById(R.id.auth_view_end_auth)
        keyboardShadowView = findViewById(R.id.auth_view_keyboard_shadow)
        button0 = findViewById(R.id.auth_view_button_0)
        button1 = findViewById(R.id.auth_view_button_1)
        button2 = findViewById(R.id.auth_view_button_2)
        button3 = findViewById(R.id.auth_view_button_3)
        button4 = findViewById(R.id.auth_view_button_4)
        button5 = findViewById(R.id.auth_view_button_5)
        button6 = findViewById(R.id.auth_view_button_6)
        button7 = findViewById(R.id.auth_view_button_7)
        button8 = findViewById(R.id.auth_view_button_8)
        button9 = findViewById(R.id.auth_view_button_9)
        buttonEnter = findViewById(R.id.auth_view_button_enter)
        buttonBackSpace = findViewById(R.id.auth_view_button_bs)
        mailConfirmedTitle = findViewById(R.id.auth_view_mail_confirmed_header)
        mailConfirmed = findViewById(R.id.auth_view_mail_confirmed_img)
        mailConfirmedButton = findViewById(R.id.auth_view_mail_confirmed_button)
        updateProfile = findViewById(R.id.auth_view_update_profile)
        profileImage = findViewById(R.id.auth_view_user_icon)
        ratingView = findViewById(R.id.auth_view_user_rating)
        shadowView = findViewById(R.id.auth_view_user_info_background)
        nameImageView = findViewById(R.id.auth_view_user_name_icon)
        phoneImageView = findViewById(R.id.auth_view_user_phone_icon)
        mailImageView = findViewById(R.id.auth_view_user_mail_icon)
        bDayImageView = findViewById(R.id.auth_view_user_b_day_icon)
        profileNameTextInput = findViewById(R.id.auth_view_user_name_info_value)
        profilePhoneTextInput = findViewById(R.id.auth_view_user_phone_info_value)
        profileMailTextInput = findViewById(R.id.auth_view_user_mail_info_value)
        profileBDayTextInput = findViewById(R.id.auth_view_user_b_day_info_value)
        cityResetSupTitle = findViewById(R.id.city_reset_sup_title)
        cityResetTitle = findViewById(R.id.city_reset_title)
        cityResetImageView = findViewById(R.id.city_reset_arrow)
        cityResetClickableView = findViewById(R.id.city_reset_clickable)
        cityResetDivider = findViewById(R.id.city_reset_sup_divider)
    }

    /**
     * Only digits and backspace are wired here; Enter gets its listener from setEnterButton.
     */
    private fun bindButtonListeners() {
        button0.setOnClickListener { appendDigit("0") }
        button1.setOnClickListener { appendDigit("1") }
        button2.setOnClickListener { appendDigit("2") }
        button3.setOnClickListener { appendDigit("3") }
        button4.setOnClickListener { appendDigit("4") }
        button5.setOnClickListener { appendDigit("5") }
        button6.setOnClickListener { appendDigit("6") }
        button7.setOnClickListener { appendDigit("7") }
        button8.setOnClickListener { appendDigit("8") }
        button9.setOnClickListener { appendDigit("9") }
        buttonBackSpace.setOnClickListener { deleteLastDigit() }
    }

    private fun observePhoneLayout() {
        if (nameTextInput.parent.parent is View) {
            val phoneLayout = phoneTextInput.parent.parent as View
            phoneLayout.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    phoneLayout.viewTreeObserver.removeOnGlobalLayoutListener(this)
                }
            })
        }
    }

    /**
     * Dispatches on the recorded step; call it after setDisplayState.
     */
    override fun showCurrentState() {
        when (currentDisplayState) {
            DisplayState.INPUT_INFO -> showInputInfoState()
            DisplayState.CHECK_CODE -> showCheckCodeState()
            DisplayState.CHECK_MAIL -> showCheckMailState()
            DisplayState.MAIL_CONFIRMED -> showMailConfirmedState()
            DisplayState.PROFILE -> showProfileState()
        }
    }

    /**
     * Resets the typed code, hides all code, mail and profile views, then reveals the entry form.
     * The form appears at a time that depends on which step is on screen.
     */
    private fun showInputInfoState() {
        // Drops any typed code so a later return to the keypad starts empty.
        clearCodeInputs()
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputHeader, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(actionInProgress, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button3, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button4, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button5, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button6, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button7, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button8, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button9, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonEnter, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonBackSpace, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput3, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputError, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nextRequestButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeNextRequest, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileImage, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(ratingView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(shadowView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profilePhoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(updateProfile, false, null)
        // Coming from a mail step: the form is revealed through the callback of the mail title's
        // hide.
        if (mailConfirmedTitle.visibility == View.VISIBLE) {
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmed, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedTitle, false) { showAuthInputs() }
        } else if (codeInputUnderline0.visibility != View.VISIBLE) {
            showAuthInputs()
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, false, null)
        } else {
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, false) { showAuthInputs() }
        }
    }

    /**
     * Reveals the entry form. The mail row is shown only when setMail has left the mail field
     * itself VISIBLE; otherwise its row is hidden.
     */
    private fun showAuthInputs() {
        ViewAnimations2.setVisibilityAnimatedGone(nameTextInput.parent.parent as View, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneTextInput.parent.parent as View, true, null)
        if (mailTextInput.visibility == View.VISIBLE) {
            ViewAnimations2.setVisibilityAnimatedGone(mailTextInput.parent.parent as View, true, null)
        } else {
            ViewAnimations2.setVisibilityAnimatedGone(mailTextInput.parent.parent as View, false, null)
        }
        ViewAnimations2.setVisibilityAnimatedGone(startAuthButton, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(acceptCheckBox, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(webViewFrame, true, null)
    }

    /**
     * Hides the form, keypad, code and profile views. Only the title and button are revealed,
     * through the callback of the mail image's hide; the image itself stays hidden in this step.
     */
    private fun showCheckMailState() {
        // Clears any typed code and closes the keyboard before the views change.
        clearCodeInputs()
        hideKeyboard()
        ViewAnimations2.setVisibilityAnimatedGone(actionInProgress, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileImage, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(ratingView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(shadowView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profilePhoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(startAuthButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(acceptCheckBox, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(webViewFrame, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button3, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button4, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button5, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button6, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button7, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button8, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button9, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonEnter, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonBackSpace, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputError, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nextRequestButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeNextRequest, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(updateProfile, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, false, null)
        // The title and button appear only through this callback, after the mail image's hide.
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmed, false) {
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedTitle, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedButton, true, null)
        }
    }

    /**
     * Like showCheckMailState, but it reveals the image too and starts its animation. The chain
     * runs from the last underline's hide to showMailConfirmedViews to startMailAnimation.
     */
    private fun showMailConfirmedState() {
        clearCodeInputs()
        hideKeyboard()
        ViewAnimations2.setVisibilityAnimatedGone(actionInProgress, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileImage, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(ratingView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(shadowView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profilePhoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(startAuthButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(acceptCheckBox, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(webViewFrame, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button3, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button4, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button5, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button6, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button7, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button8, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(button9, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonEnter, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonBackSpace, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput2, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputError, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nextRequestButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeNextRequest, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(updateProfile, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, false, null)
        // The reveal of the confirmed views is passed as the callback of this last hide.
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, false) { showMailConfirmedViews() }
        // Besides the animated hides, the name icon is forced GONE after 200 ms and the name
        // field's direct parent is made GONE at once. showProfileState later reads
        // profileNameTextInput itself, not this parent.
        nameImageView.postDelayed({ nameImageView.visibility = View.GONE }, 200)
        (profileNameTextInput.parent as View).visibility = View.GONE
    }

    /**
     * Title and button appear together; the image's reveal carries the callback that starts its
     * drawable animation.
     */
    private fun showMailConfirmedViews() {
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedTitle, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedButton, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmed, true) { startMailAnimation() }
    }

    /**
     * Hides the form, mail and profile views without clearing code, so a code set through
     * setConfirmationCode stays in the cells. The keypad is revealed through the mail image's hide
     * callback.
     */
    private fun showCheckCodeState() {
        ViewAnimations2.setVisibilityAnimatedGone(actionInProgress, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileImage, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(ratingView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(shadowView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedTitle, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profilePhoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailTextInput.parent.parent as View, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(updateProfile, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(webViewFrame, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(startAuthButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(acceptCheckBox, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(mailConfirmed, false) { showCodeInputViews() }
    }

    /**
     * Reveals the header, cells, underlines and keypad. The error text, next-request button and
     * timer are hidden here; showCodeError and setTimeToNextRequest show them later.
     */
    private fun showCodeInputViews() {
        ViewAnimations2.setVisibilityAnimatedGone(codeInputHeader, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput0, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput1, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput2, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInput3, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputError, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(nextRequestButton, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(codeNextRequest, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(keyboardShadowView, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button0, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button1, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button2, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button3, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button4, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button5, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button6, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button7, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button8, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(button9, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(buttonEnter, true, null)
        // Size changes for small screens wait for the backspace key's reveal callback.
        ViewAnimations2.setVisibilityAnimatedGone(buttonBackSpace, true) { applySmallDeviceSizes() }
    }

    /**
     * On small screens, shrinks the keypad text, narrows the underlines, sets small top margins on
     * the digit cells and zeroes the next-request button's top margin.
     */
    private fun applySmallDeviceSizes() {
        if (DisplayUtils.isSmallScreen()) {
            // getDimension returns pixels, so the size is applied with COMPLEX_UNIT_PX to avoid
            // scaling it a second time.
            val size = resources.getDimension(R.dimen.auth_code_keyboard_text_size_for_small_dev)
            with(button0) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button1) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button2) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button3) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button4) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button5) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button6) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button7) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button8) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }
            with(button9) { setTextSize(TypedValue.COMPLEX_UNIT_PX, size) }

            applyUnderlineWidth(codeInputUnderline0)
            applyUnderlineWidth(codeInputUnderline1)
            applyUnderlineWidth(codeInputUnderline2)
            applyUnderlineWidth(codeInputUnderline3)

            applySmallMargin(codeInput0)
            applySmallMargin(codeInput1)
            applySmallMargin(codeInput1)
            resetNextRequestMargin()
        }
    }

    /**
     * The header's visibility tells whether the screen is leaving the code step.
     */
    private fun showProfileState() {
        // From the code step: hide the code, keypad and mail views, and reveal the profile through
        // the callback of the keyboard shadow's hide.
        if (codeInputHeader.visibility == View.VISIBLE) {
            ViewAnimations2.setVisibilityAnimatedGone(codeInputHeader, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline0, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline1, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline2, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInputUnderline3, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInput0, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInput1, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInput2, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeInput3, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button0, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button1, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button2, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button3, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button4, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button5, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button6, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button7, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button8, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(button9, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(buttonEnter, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(buttonBackSpace, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(codeNextRequest, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(nextRequestButton, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmed, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedTitle, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedButton, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(keyboardShadowView, false) { showProfileViews() }
        } else {
            ViewAnimations2.setVisibilityAnimatedGone(actionInProgress, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(profileImage, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(ratingView, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(shadowView, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(nameImageView, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(phoneImageView, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(profilePhoneTextInput.parent.parent as View, true, null)
            // The name flag is GONE after setProfileName was called with visible false.
            if (profileNameTextInput.visibility != View.GONE) {
                ViewAnimations2.setVisibilityAnimatedGone(nameImageView, true, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, true, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent as View, true, null)
            } else {
                ViewAnimations2.setVisibilityAnimatedGone(nameImageView, false, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, false, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent as View, false, null)
            }
            if (profileMailTextInput.visibility != View.GONE) {
                ViewAnimations2.setVisibilityAnimatedGone(mailImageView, true, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, true, null)
            } else {
                ViewAnimations2.setVisibilityAnimatedGone(mailImageView, false, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, false, null)
            }
            if (profileBDayTextInput.visibility != View.GONE) {
                ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, true, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, true, null)
            } else {
                ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, false, null)
                ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, false, null)
            }
            // On small screens, the name field's top margin is reset once the birthday row's
            // reveal reports back, or at once when that row is absent.
            if (profileBDayTextInput.visibility != View.GONE) {
                ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, true) {
                    resetNameMargin()
                }
            } else {
                resetNameMargin()
            }

            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmed, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedTitle, false, null)
            ViewAnimations2.setVisibilityAnimatedGone(mailConfirmedButton, false, null)
        }
    }

    /**
     * Reveals the profile after the code views are gone. Mail, birthday and name rows are added
     * only when their edit-text flags are not GONE, and absent rows are left as they are rather
     * than hidden.
     */
    private fun showProfileViews() {
        ViewAnimations2.setVisibilityAnimatedGone(actionInProgress, false, null)
        ViewAnimations2.setVisibilityAnimatedGone(profileImage, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(ratingView, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(shadowView, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(nameImageView, true, null)
        ViewAnimations2.setVisibilityAnimatedGone(phoneImageView, true, null)
        if (profileMailTextInput.visibility != View.GONE) {
            ViewAnimations2.setVisibilityAnimatedGone(mailImageView, true, null)
        }
        if (profileBDayTextInput.visibility != View.GONE) {
            ViewAnimations2.setVisibilityAnimatedGone(bDayImageView, true, null)
        }
        ViewAnimations2.setVisibilityAnimatedGone(profilePhoneTextInput.parent.parent as View, true, null)
        if (profileNameTextInput.visibility != View.GONE) {
            ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent.parent as View, true, null)
            ViewAnimations2.setVisibilityAnimatedGone(profileNameTextInput.parent as View, true, null)
        }
        if (profileMailTextInput.visibility != View.GONE) {
            ViewAnimations2.setVisibilityAnimatedGone(profileMailTextInput.parent.parent as View, true, null)
        }
        if (profileBDayTextInput.visibility != View.GONE) {
            ViewAnimations2.setVisibilityAnimatedGone(profileBDayTextInput.parent.parent as View, true) {
                resetNameMargin()
            }
        } else {
            resetNameMargin()
        }
    }

    /**
     * Sets the error string once at start-up; visibility and blinking are handled by
     * showCodeError.
     */
    private fun setupCodeError() {
        codeInputError.text = context.getString(R.string.auth_view_code_input_error)
        setupProfileMailFocus()
    }

    /**
     * Pads the code with spaces to four characters so cells past the typed length are blanked. For
     * example, "12" becomes '1','2',' ',' '. Characters past index 3 match no branch and are
     * ignored.
     */
    private fun renderCodeDigits() {
        val c = code
        if (c != null && c.isNotEmpty()) {
            c.toCharArray().toMutableList().apply {
                while (size < 4) {
                    add(' ')
                }
            }.forEachIndexed { index, char ->
                when (index) {
                    0 -> codeInput0.text = char.toString()
                    1 -> codeInput1.text = char.toString()
                    2 -> codeInput2.text = char.toString()
                    3 -> codeInput3.text = char.toString()
                }
            }
        } else {
            // A null or empty code clears all four cells.
            codeInput0.text = null
            codeInput1.text = null
            codeInput2.text = null
            codeInput3.text = null
        }
    }

    /**
     * Resets code to null and empties the cells; buttonEnter's enabled state is left unchanged.
     */
    private fun clearCodeInputs() {
        code = null
        codeInput0.text = null
        codeInput1.text = null
        codeInput2.text = null
        codeInput3.text = null
    }

    /**
     * Adds one digit while code is shorter than four characters. At exactly four it enables Enter
     * and emits the code. For example, "123" plus "4" gives "1234", Enter is enabled and "1234"
     * goes to codeSubject. A fifth press returns early, so nothing is emitted again.
     */
    private fun appendDigit(digit: String) {
        // A null code is treated as empty so the first digit starts a fresh string.
        code = (code ?: "")
        if (code!!.length >= 4)return
        code += digit
        buttonEnter.isEnabled = code!!.length == 4
        renderCodeDigits()

        if (code!!.length == 4) {
            codeSubject.onNext(code ?: "")
        }
    }

    private fun deleteLastDigit() {
        val current = code
        // Backspace on a null or empty code only makes sure Enter is disabled.
        if (current.isNullOrEmpty()) {
            buttonEnter.isEnabled = false
            return
        }
        // Drops the last character; "1234" becomes "123", and Enter is disabled again because the
        // length is no longer four.
        code = current.substring(0, current.length - 1)
        buttonEnter.isEnabled = code!!.length == 4
        renderCodeDigits()
    }

    override fun onAttached() {
    }

    /**
     * Callers subscribe here for complete four-digit codes.
     */
    override fun getCodeSubject(): PublishSubject<String> = codeSubject

    /**
     * Acts only in the CHECK_CODE step, where isError restarts the blink and nextRequestEnabled
     * sets the next-request button's enabled state. In any other step the next-request button is
     * made GONE.
     */
    override fun showCodeError(isError: Boolean, nextRequestEnabled: Boolean) {
        if (currentDisplayState == DisplayState.CHECK_CODE) {
            if (isError) {
                // Resets the blink state so each error starts a full five-step cycle from hidden.
                codeErrorVisible = false
                codeAttempts = 0
                // Alpha is set to 0 before the view becomes VISIBLE so the text does not flash at
                // full opacity before the first step.
                codeInputError.alpha = 0f
                codeInputError.visibility = View.VISIBLE
                animateCodeError()
                nextRequestButton.visibility = visibility
                nextRequestButton.isEnabled = nextRequestEnabled
            } else {
                // INVISIBLE keeps the error's space in the layout, so the keypad does not shift.
                codeInputError.visibility = View.INVISIBLE
            }
        } else {
            nextRequestButton.visibility = View.GONE
        }
    }

    /**
     * Replaces the typed code and redraws the cells without emitting on codeSubject or changing
     * Enter's state.
     */
    override fun setConfirmationCode(code: String?) {
        this.code = code
        renderCodeDigits()
    }

    /**
     * Outside CHECK_CODE the timer is made GONE. Inside it, a null or empty string makes it
     * INVISIBLE so its space is kept.
     */
    override fun setTimeToNextRequest(timerString: String?) {
        if (currentDisplayState == DisplayState.CHECK_CODE) {
            codeNextRequest.text = timerString
            codeNextRequest.visibility = if (timerString.isNullOrEmpty()) View.INVISIBLE else View.VISIBLE
        } else {
            codeNextRequest.visibility = View.GONE
        }
    }

    /**
     * Null makes the header INVISIBLE; an empty string still leaves it VISIBLE.
     */
    override fun setCodeSendMessage(text: String?) {
        codeInputHeader.text = text
        codeInputHeader.visibility = if (text == null) View.INVISIBLE else View.VISIBLE
    }

    /**
     * Enables or disables every digit key and backspace. Enter is only ever disabled here and is
     * never enabled, so after re-enabling it again depends on the code reaching four digits.
     * Disabled backspace and Enter are drawn at 0.65 alpha.
     */
    override fun setCodeInputButtonsState(enabled: Boolean) {
        button0.isEnabled = enabled
        button1.isEnabled = enabled
        button2.isEnabled = enabled
        button3.isEnabled = enabled
        button4.isEnabled = enabled
        button5.isEnabled = enabled
        button6.isEnabled = enabled
        button7.isEnabled = enabled
        button8.isEnabled = enabled
        button9.isEnabled = enabled
        buttonBackSpace.isEnabled = enabled
        if (!enabled) {
            buttonEnter.isEnabled = false
        }

        buttonBackSpace.alpha = if (enabled) 1f else 0.65f
        buttonEnter.alpha = if (enabled) 1f else 0.65f
    }

    /**
     * Sets only the next-request button's enabled state; its visibility is untouched.
     */
    override fun setNextRequestProgressState(visible: Boolean) {
        nextRequestButton.isEnabled = visible
    }

    override fun getProfileImage(): Bitmap? {
        profileImage.invalidate()
        // Only a bitmap-backed drawable yields a bitmap. A tinted vector set by
        // setDefaultProfileImage is not one, so null is returned for it.
        return (profileImage.drawable as? BitmapDrawable)?.bitmap
    }

    override fun setMailConfirmedButtonState(visible: Boolean) {
        mailConfirmedButton.isEnabled = visible
    }

    override fun setUpdateProfileButtonState(visible: Boolean) {
        updateProfile.isEnabled = visible
    }

    /**
     * Pair each call with true with a later call with false. On true, the current isEnabled of the
     * update button is saved before disabling it. On false, that saved value is restored.
     */
    override fun setProfileUpdateProgressState(isVisible: Boolean) {
        hideKeyboard()
        if (isVisible) {
            // Cleared first so keyboard-driven visibility changes do not bring the button back
            // during the update.
            updateProfileEnabled = false
            updateProfile.visibility = View.INVISIBLE
            // Captured after the visibility change but before disabling, so the value restored
            // later is the enabled state from just before progress began.
            updateProfileWasEnabled = updateProfile.isEnabled
            updateProfile.isEnabled = false
        } else {
            updateProfileEnabled = true
            updateProfile.visibility = View.VISIBLE
            updateProfile.isEnabled = updateProfileWasEnabled
        }
    }

    /**
     * Also closes the keyboard; INVISIBLE keeps the start button's space while progress runs.
     */
    override fun setStartAuthProgressState(isVisible: Boolean) {
        hideKeyboard()
        if (isVisible) {
            startAuthButton.visibility = View.INVISIBLE
            startAuthButton.isEnabled = false
        } else {
            startAuthButton.visibility = View.VISIBLE
            startAuthButton.isEnabled = true
        }
    }

    override fun markFirstLoadDone() {
        firstLoadDone = true
    }

    override fun markSecondLoadDone() {
        secondLoadDone = true
    }

    override fun markThirdLoadDone() {
        thirdLoadDone = true
    }

    /**
     * Installs Enter's image and handler. Enter starts disabled until the digit methods see four
     * characters. The handler gets the code, or an empty string when it is null.
     */
    override fun setEnterButton(clickHandler: (String) -> Unit, image: Drawable) {
        buttonEnter.setImageDrawable(image)
        buttonEnter.isEnabled = false
        buttonEnter.setOnClickListener { clickHandler(code ?: "") }
    }

    // Blinks the error text, toggling its alpha until the attempt limit is reached.
    private fun animateCodeError() {
        // Runs five 150 ms steps in a chain, each started from the previous onAnimationEnd.
        // Starting at 0 attempts with a false target, the steps fade to 0, 1, 0, 1 and 0, so the
        // text appears twice. Once attempts reach 5 it is made INVISIBLE.
        if (codeAttempts <= 4) {
            codeInputError
                .animate()
                .alpha(if (codeErrorVisible) 1f else 0f)
                .setDuration(150)
                .setInterpolator(AccelerateInterpolator())
                .setListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        // Flip the target and count the step before recursing, otherwise the chain
                        // would never reach the stop condition.
                        codeErrorVisible = !codeErrorVisible
                        codeAttempts++
                        animateCodeError()
                    }
                })
                .start()
        } else {
            codeInputError.visibility = View.INVISIBLE
        }
    }

    /**
     * Does nothing until setupTopBar has stored a bar; otherwise it sets the title and calls
     * onAttached on it again.
     */
    override fun setTopBarTitle(title: String) {
        topBarView?.apply {
            setTitle(title)
            onAttached()
        }
    }

    /**
     * Stores the bar for later title changes and styles it: title shown, WHITE background types,
     * and a back button whose visibility comes from showBackButton.
     */
    override fun setupTopBar(
        topBarView: TopBarView,
        titleResId: Int,
        showBackButton: Boolean,
        backClickCallback: Callback?,
    ) {
        this.topBarView = topBarView
        topBarView.setShouldShowTitle(true)
        // A titleResId of 0 skips setting a title, leaving whatever the bar already shows.
        if (titleResId != 0) {
            topBarView.setTitle(topBarView.context.getString(titleResId))
        }

        topBarView.applyTitleStyle()
        val backgroundType = ButtonStyle.WHITE
        topBarView.setBackgroundType(backgroundType)
        topBarView.setBackBackgroundType(backgroundType)
        // The whole bar's click listener forwards to the callback; a null callback makes clicks do
        // nothing.
        topBarView.setClickListener { backClickCallback?.call() }
        topBarView.setBackButtonState(showBackButton, false)
        topBarView.onAttached()
    }

    /**
     * Hides the keyboard from whichever entry field has focus, checking name, then phone, then
     * mail; otherwise it uses this container. Profile fields fall under the last case.
     */
    override fun hideKeyboard() {
        when {
            nameTextInput.hasFocus() -> hideKeyboard(nameTextInput)
            phoneTextInput.hasFocus() -> hideKeyboard(phoneTextInput)
            mailTextInput.hasFocus() -> hideKeyboard(mailTextInput)
            else -> hideKeyboard(this)
        }
    }

    /**
     * The anchor is moved even when hiding, so a later call with true only needs to change
     * visibility.
     */
    override fun showProgress(isVisible: Boolean, mode: ProgressBarMode) {
        setProgressAnchor(mode)
        actionInProgress.visibility = if (isVisible) View.VISIBLE else View.GONE
    }

    /**
     * Copies the layout's current constraints, ties all four edges of the spinner to the same
     * edges of the target view, and writes the result back. This centres the spinner over the
     * target.
     */
    private fun setProgressAnchor(mode: ProgressBarMode) {
        ConstraintSet().also {
            // clone starts from the live constraints so only the spinner's connections change.
            it.clone(rootLayout)
            val id = when (mode) {
                ProgressBarMode.NONE -> R.id.root
                ProgressBarMode.CLIENT_INFO -> R.id.root
                ProgressBarMode.START_AUTH -> R.id.auth_view_start_auth
                ProgressBarMode.NEXT_REQUEST -> R.id.auth_view_end_auth
                ProgressBarMode.PROFILE_UPDATE -> {
                    R.id.auth_view_update_profile
                }

                ProgressBarMode.MAIL_CONFIRMED -> {
                    R.id.auth_view_mail_confirmed_button
                }
            }
            constrainProgress(it, id)

            // applyTo writes the connections into the children's layout params; requestLayout then
            // asks for a new pass with them.
            it.applyTo(rootLayout)

            rootLayout.requestLayout()
        }
    }

    /**
     * Sets the hint and text before attaching the validator, so the text set here does not reach
     * the new watcher. Watchers attached by earlier calls still see it. The visible flag is stored
     * on the edit text for the show methods.
     */
    override fun setProfileMail(text: String?, visible: Boolean, validator: (String) -> Unit) {
        (profileMailTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_email_hint)
        profileMailTextInput.setText(text)
        profileMailTextInput.visibility = if (visible) View.VISIBLE else View.GONE
        attachValidator(profileMailTextInput, validator)
    }

    /**
     * When hidden, the row, field and icon are made GONE and nothing else is set, so no text is
     * written and no validator is added. When shown, all three are made VISIBLE before the hint,
     * text and a new validator are applied.
     */
    override fun setProfileName(text: String?, visible: Boolean, validator: (String) -> Unit) {
        val parent = profileNameTextInput.parent.parent as TextInputLayout
        if (!visible) {
            parent.visibility = View.GONE
            profileNameTextInput.visibility = View.GONE
            nameImageView.visibility = View.GONE
            return
        }
        nameImageView.visibility = View.VISIBLE
        parent.visibility = View.VISIBLE
        profileNameTextInput.visibility = View.VISIBLE
        parent.hint = context.getString(R.string.auth_view_name_hint)
        profileNameTextInput.setText(text)
        attachValidator(profileNameTextInput, validator)
    }

    /**
     * Makes the birthday field a tap target, not a text input: focus does not raise the soft
     * keyboard, and a touch calls clickHandler.
     */
    override fun setProfileBirthDay(text: String?, visible: Boolean, clickHandler: () -> Unit) {
        profileBDayTextInput.visibility = if (visible) View.VISIBLE else View.GONE
        (profileBDayTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_b_day_hint)
        profileBDayTextInput.setText(text)
        // Stops focus on this field from bringing up the soft keyboard.
        profileBDayTextInput.showSoftInputOnFocus = false
        // clickHandler runs only on ACTION_DOWN, so one tap calls it once. The keyboard is hidden
        // on every event, and the listener returns performClick's result.
        profileBDayTextInput.setOnTouchListener { v, event ->
            if (event.action == MotionEvent.ACTION_DOWN) {
                clickHandler()
            }
            hideKeyboard(profileBDayTextInput)
            v.performClick()
        }
        // An empty date gets normal_margin as bottom padding and a filled one gets
        // smallest_margin. The top padding is taken from compoundPaddingTop.
        profileBDayTextInput.setPadding(
            profileBDayTextInput.paddingLeft,
            profileBDayTextInput.compoundPaddingTop,
            profileBDayTextInput.paddingRight,
            (if (text == null || text.isEmpty()) resources.getDimension(R.dimen.normal_margin) else resources.getDimension(
                R.dimen.smallest_margin
            )).toInt(),
        )
    }

    override fun setMailConfirmedTitle(text: String?) {
        mailConfirmedTitle.text = text
    }

    /**
     * Each call replaces the button's click listener, since a view holds only one.
     */
    override fun setMailConfirmedButton(buttonText: Int, enabled: Boolean, clickHandler: () -> Unit) {
        mailConfirmedButton.setText(buttonText)
        mailConfirmedButton.isEnabled = enabled
        mailConfirmedButton.setOnClickListener { clickHandler() }
    }

    /**
     * Text comes from getText, so styled string resources keep their spans.
     */
    override fun setUpdateProfileButton(buttonText: Int, enabled: Boolean, clickHandler: () -> Unit) {
        updateProfile.text = context.getText(buttonText)
        updateProfile.isEnabled = enabled
        updateProfile.setOnClickListener { clickHandler() }
    }

    /**
     * Starts INVISIBLE so the button keeps its space; it is revealed only by the code-error path
     * in showCodeError.
     */
    override fun setNextRequestButton(buttonText: Int, enabled: Boolean, clickHandler: () -> Unit) {
        nextRequestButton.setText(buttonText)
        nextRequestButton.visibility = View.INVISIBLE
        nextRequestButton.isEnabled = enabled
        nextRequestButton.setOnClickListener { clickHandler() }
    }

    /**
     * Each call replaces the previous click handler.
     */
    override fun setStartAuthButton(buttonText: Int, clickHandler: () -> Unit) {
        startAuthButton.setText(buttonText)
        startAuthButton.setOnClickListener { clickHandler() }
    }

    /**
     * A null or empty rating hides the view (keeping its space) and clears its start icon;
     * otherwise the text gets an accent-tinted rating icon at the start.
     */
    override fun setRatingText(ratingText: String?) {
        if (ratingText.isNullOrEmpty()) {
            ratingView.visibility = View.INVISIBLE
            ratingView.text = null
            ratingView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
        } else {
            ratingView.visibility = View.VISIBLE
            ratingView.text = ratingText
            ratingView.setCompoundDrawablesWithIntrinsicBounds(
                BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_rating_empty),
                null,
                null,
                null,
            )
        }
    }

    /**
     * Only one snackbar is kept: a showing one is dismissed before a new short one replaces the
     * field.
     */
    override fun showSnackbar(text: String) {
        snackbar?.apply { if (isShown) dismiss() }

        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT).apply {
            // The action dismisses whichever snackbar is current; the field is assigned before
            // show, so it is set by the time the action can be tapped.
            setAction(R.string.app_error_dialog_btn) { onSnackbarAction() }
        }

        snackbar!!.show()
    }

    private fun onSnackbarAction() {
        snackbar!!.dismiss()
    }

    /**
     * Mirrors setProfileName for the entry form without an icon. A hidden field keeps its old
     * text, and each visible call adds another validator.
     */
    override fun setName(text: String?, visible: Boolean, validator: (String) -> Unit) {
        val parent = nameTextInput.parent.parent as TextInputLayout
        if (!visible) {
            parent.visibility = View.GONE
            nameTextInput.visibility = View.GONE
            return
        }
        parent.visibility = View.VISIBLE
        nameTextInput.visibility = View.VISIBLE
        parent.hint = context.getString(R.string.auth_view_name_hint)
        nameTextInput.setText(text)
        attachValidator(nameTextInput, validator)
    }

    /**
     * Shows the tinted default profile image with extra_medium_margin padding. getProfileImage
     * returns null for this image because it is not a BitmapDrawable.
     */
    override fun setDefaultProfileImage() {
        val defaultImage = BitmapUtils.getTintedDrawable(
            context,
            R.drawable.ic_profile_default,
            R.color.accent,
        )

        // getDimension gives pixels; toInt truncates any fraction.
        val extraMediumMargin = resources.getDimension(R.dimen.extra_medium_margin).toInt()
        profileImage.setPaddingRelative(
            extraMediumMargin,
            extraMediumMargin,
            extraMediumMargin,
            extraMediumMargin,
        )
        profileImage.setImageDrawable(defaultImage)
    }

    /**
     * Default images get extra_medium_margin padding and real ones nano_margin. The four row icons
     * are also redrawn on each call.
     */
    override fun setProfileImage(image: Drawable?, isDefaultImage: Boolean, clickHandler: () -> Unit) {
        profileImage.setImageDrawable(image)
        profileImage.setOnClickListener { clickHandler() }
        val marginsPx = if (isDefaultImage) {
            resources.getDimension(R.dimen.extra_medium_margin).toInt()
        } else {
            resources.getDimension(R.dimen.nano_margin).toInt()
        }
        profileImage.setPaddingRelative(marginsPx, marginsPx, marginsPx, marginsPx)
        // Only this path sets the row icons; setProfileBitmap leaves them as they were.
        applyProfileIcons()
        observePhoneLayout()
    }

    /**
     * Sets a bitmap with nano_margin padding; a null bitmap clears the image but keeps the click
     * handler.
     */
    override fun setProfileBitmap(bitmap: Bitmap?, clickHandler: () -> Unit) {
        profileImage.setImageBitmap(bitmap)
        profileImage.setOnClickListener { clickHandler() }
        val marginsPx = resources.getDimension(R.dimen.nano_margin).toInt()
        profileImage.setPaddingRelative(marginsPx, marginsPx, marginsPx, marginsPx)
        observePhoneLayout()
    }

    /**
     * Tints all four row icons with the same profile icon colour, including icons whose rows are
     * hidden.
     */
    private fun applyProfileIcons() {
        nameImageView.setImageDrawable(
            BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_auth_view_user_name,
                R.color.auth_view_user_profile_icon_color,
            ),
        )
        phoneImageView.setImageDrawable(
            BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_auth_view_user_phone,
                R.color.auth_view_user_profile_icon_color,
            ),
        )
        mailImageView.setImageDrawable(
            BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_auth_view_user_mail,
                R.color.auth_view_user_profile_icon_color,
            ),
        )
        bDayImageView.setImageDrawable(
            BitmapUtils.getTintedDrawable(
                context,
                R.drawable.ic_auth_view_user_b_day,
                R.color.auth_view_user_profile_icon_color,
            ),
        )
    }

    /**
     * The first call installs the mask, sets the text and then attaches the validator, so the
     * initial text is not validated. Later calls only update the hint, IME options and text, and
     * that text does reach the validator from the first call.
     */
    override fun setProfilePhone(text: String?, imeOptions: Int, maskTemplate: String, validator: (String) -> Unit) {
        (profilePhoneTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_phone_hint)
        profilePhoneTextInput.imeOptions = imeOptions
        if (!phoneMaskApplied) {
            applyPhoneMask(profilePhoneTextInput, maskTemplate)
        }
        // Set after the mask so the mask's watcher formats the incoming text.
        profilePhoneTextInput.setText(text)
        if (!phoneMaskApplied) {
            phoneMaskApplied = true
            attachValidator(profilePhoneTextInput, validator)
        }
    }

    /**
     * Sets up the entry phone field: hint, IME options, prefix on first focus, mask, then text and
     * a validator. Unlike setProfilePhone, each call installs the mask and validator again.
     */
    override fun setPhone(
        text: String?,
        imeOptions: Int,
        maskTemplate: String,
        validator: (String) -> Unit,
        prefix: String,
    ) {
        (phoneTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_phone_hint)
        phoneTextInput.imeOptions = imeOptions

        // When the field gains focus while empty it is filled with prefix. A field holding only
        // the prefix is not empty, so the prefix is not added twice.
        phoneTextInput.setOnFocusChangeListener { _, hasFocus ->
            if (phoneTextInput.text?.isEmpty() == true && hasFocus) {
                phoneTextInput.setText(prefix)
            }
        }
        // The mask goes in before setText so the initial number is formatted and the validator
        // attached next sees only later edits.
        applyPhoneMask(phoneTextInput, maskTemplate)

        phoneTextInput.setText(text)
        attachValidator(phoneTextInput, validator)
    }

    /**
     * Same order as setProfileMail: text first, then a new validator. The visible flag is kept on
     * the field itself, and showAuthInputs reads it to decide whether to show the mail row.
     */
    override fun setMail(text: String?, visible: Boolean, validator: (String) -> Unit) {
        (mailTextInput.parent.parent as TextInputLayout).hint =
            context.getString(R.string.auth_view_email_hint)
        mailTextInput.setText(text)
        mailTextInput.visibility = if (visible) View.VISIBLE else View.GONE
        attachValidator(mailTextInput, validator)
    }

    /**
     * The checkbox text is set from a resource and each change in the checked state is reported to
     * validator.
     */
    override fun setPrivacyAcceptListener(validator: (Boolean) -> Unit) {
        acceptCheckBox.setText(context.getText(R.string.privacy_policy_title))
        // Also fires when code unchecks the box, as onPrivacyPolicyLoadError does.
        acceptCheckBox.setOnCheckedChangeListener { _, isChecked -> validator(isChecked) }
    }

    override fun setCityReset(title: String?, visible: Boolean, clickHandler: (() -> Unit)?) {
        // Title, icon and click handler are set only when visible. A hidden call keeps the old
        // handler, but the clickable view is GONE and cannot be tapped.
        if (visible) {
            cityResetSupTitle.setText(R.string.auth_view_citi_reset_sup_title)
            cityResetTitle.text = title
            cityResetImageView.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context,
                    R.drawable.ic_attrs_more,
                ),
            )
            cityResetClickableView.setOnClickListener { clickHandler?.invoke() }
        }
        // All five views share one visibility so the row appears or vanishes as a unit.
        cityResetSupTitle.visibility = if (visible) View.VISIBLE else View.GONE
        cityResetTitle.visibility = if (visible) View.VISIBLE else View.GONE
        cityResetImageView.visibility = if (visible) View.VISIBLE else View.GONE
        cityResetClickableView.visibility = if (visible) View.VISIBLE else View.GONE
        cityResetDivider.visibility = if (visible) View.VISIBLE else View.GONE
    }

    override fun setStartAuthEnabled(isEnabled: Boolean) {
        startAuthButton.isEnabled = isEnabled
    }

    /**
     * Reveals and enables the checkbox only in INPUT_INFO; in other steps the call does nothing.
     */
    override fun showPrivacyAccept() {
        if (currentDisplayState == DisplayState.INPUT_INFO) {
            acceptCheckBox.visibility = View.VISIBLE
            acceptCheckBox.isEnabled = true
        }
    }

    /**
     * A finished policy page makes the checkbox available through showPrivacyAccept.
     */
    override fun onPageFinished() = showPrivacyAccept()

    /**
     * A page error goes through the same path as a failed policy load.
     */
    override fun onPageError() = onPrivacyPolicyLoadError()

    /**
     * Reports the failure, then leaves the checkbox visible but unchecked and disabled and blocks
     * the start button. Unchecking a checked box also sends false to the privacy validator.
     */
    override fun onPrivacyPolicyLoadError() {
        showPrivacyLoadError()
        acceptCheckBox.visibility = View.VISIBLE
        acceptCheckBox.isChecked = false
        acceptCheckBox.isEnabled = false
        startAuthButton.isEnabled = false
    }

    /**
     * Replaces the frame's content with a new WebFragment that reports back through this view's
     * page callbacks. Nothing happens if the context is not an AppCompatActivity.
     */
    override fun showPrivacyPolicy() {
        val webFragment = WebFragment()
        webFragment.setListener(this)
        (context as? AppCompatActivity)?.apply {
            val transaction = supportFragmentManager.beginTransaction()
            transaction.replace(R.id.auth_view_privacy_content, webFragment)
            // commitNow runs the transaction at once rather than queueing it, so the fragment is
            // attached when this returns.
            transaction.commitNow()
        }
    }

    /**
     * Reports only when the context implements AuthScreen.AuthScreenCallback; otherwise the error
     * is dropped silently.
     */
    private fun showPrivacyLoadError() {
        (context as? AuthScreen.AuthScreenCallback)?.showError(R.string.auth_view_privacy_policy_load_error)
    }

    /**
     * The listener receives this view, so updateMailPadding works on this view's fields.
     */
    private fun setupProfileMailFocus() {
        profileMailTextInput.setOnFocusChangeListener { v, hasFocus ->
            updateMailPadding(this, v, hasFocus)
        }
    }

    /**
     * Adjusts the mail field's bottom padding on focus changes. Unfocused and empty gives
     * small_margin; unfocused with text, or focused, gives smallest_margin. On focus it also opens
     * the keyboard if the layout check has not seen it open.
     */
    private fun updateMailPadding(view: AuthView, v: View, hasFocus: Boolean) {
        if (!hasFocus) {
            if (view.profileMailTextInput.text.toString() == "") {
                view.profileMailTextInput.setPadding(
                    view.profileMailTextInput.paddingLeft,
                    view.profileMailTextInput.paddingTop,
                    view.profileMailTextInput.paddingRight,
                    view.context.resources.getDimension(R.dimen.small_margin).toInt(),
                )
            } else {
                view.profileMailTextInput.setPadding(
                    view.profileMailTextInput.paddingLeft,
                    view.profileMailTextInput.paddingTop,
                    view.profileMailTextInput.paddingRight,
                    view.context.resources.getDimension(R.dimen.smallest_margin).toInt(),
                )
            }
        } else {
            view.profileMailTextInput.setPadding(
                view.profileMailTextInput.paddingLeft,
                view.profileMailTextInput.paddingTop,
                view.profileMailTextInput.paddingRight,
                view.context.resources.getDimension(R.dimen.smallest_margin).toInt(),
            )
            // keyboardShown comes from the layout listener, so it lags one layout pass behind the
            // real keyboard.
            if (!view.keyboardShown) {
                view.showKeyboard(view.profileMailTextInput)
            }
        }
    }

    /**
     * Starts the image's drawable animation only when the drawable is Animatable; any other
     * drawable is left static.
     */
    private fun startMailAnimation() {
        if (mailConfirmed.drawable is Animatable) {
            (mailConfirmed.drawable as Animatable).start()
        }
    }

    /**
     * Reports the full text after every change. Each call adds another watcher and none are
     * removed here, so every validator attached to a field runs on each edit.
     */
    private fun attachValidator(view: TextInputEditText, validator: (String) -> Unit) {
        view.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            // s.toString() turns a null Editable into the string "null".
            override fun afterTextChanged(s: Editable?) {
                validator(s.toString())
            }
        })
    }

    /**
     * Installs an input mask on the field. A null template uses the library's predefined Russian
     * phone slots. Otherwise every PhoneNumberFormatter.HASH character becomes UNDERSCORE, and
     * UnderscoreDigitSlotsParser parses the result into slots.
     */
    private fun applyPhoneMask(inputText: TextInputEditText, maskTemplate: String?) {
        val slots: Array<ru.tinkoff.decoro.slots.Slot> = if (maskTemplate == null) {
            ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER!!
        } else {
            // The parser used next reads underscore positions as digit slots, so the template's
            // HASH placeholders must be rewritten first.
            val convertedMask = maskTemplate.replace(
                PhoneNumberFormatter.HASH.toString(),
                PhoneNumberFormatter.UNDERSCORE.toString(),
            )
            ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser().parseSlots(convertedMask)!!
        }
        // createTerminated builds a mask that takes no input beyond its slots; installOn attaches
        // the watcher that formats the field as it changes.
        ru.tinkoff.decoro.watchers.MaskFormatWatcher(ru.tinkoff.decoro.MaskImpl.createTerminated(slots)).installOn(inputText)
    }

    /**
     * Connecting all four edges of the spinner to the matching edges of the target, with zero
     * margins, centres it over that view.
     */
    private fun constrainProgress(constraintSet: ConstraintSet, id: Int) {
        constraintSet.connect(R.id.auth_view_user_info_load_progress, ConstraintSet.START, id, ConstraintSet.START, 0)
        constraintSet.connect(R.id.auth_view_user_info_load_progress, ConstraintSet.TOP, id, ConstraintSet.TOP, 0)
        constraintSet.connect(R.id.auth_view_user_info_load_progress, ConstraintSet.END, id, ConstraintSet.END, 0)
        constraintSet.connect(R.id.auth_view_user_info_load_progress, ConstraintSet.BOTTOM, id, ConstraintSet.BOTTOM, 0)
    }

    /**
     * On small screens, sets the profile name field's top margin to 0; the cast needs margin-aware
     * layout params.
     */
    private fun resetNameMargin() {
        if (DisplayUtils.isSmallScreen()) {
            val layoutParams = profileNameTextInput.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                profileNameTextInput.layoutParams = layoutParams
                profileNameTextInput.requestLayout()
            }
        }
    }

    /**
     * On small screens, sets the view's width to auth_code_input_underline_width_small_dev in
     * pixels; views without layout params are skipped.
     */
    private fun applyUnderlineWidth(view: View) {
        if (DisplayUtils.isSmallScreen()) {
            val width = resources.getDimension(R.dimen.auth_code_input_underline_width_small_dev).toInt()
            val layoutParams = view.layoutParams
            if (layoutParams != null) {
                layoutParams.width = width
                view.layoutParams = layoutParams
                view.requestLayout()
            }
        }
    }

    /**
     * On small screens, zeroes the next-request button's top margin and asks the root layout for a
     * new pass.
     */
    private fun resetNextRequestMargin() {
        if (DisplayUtils.isSmallScreen()) {
            val layoutParams = nextRequestButton.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = 0
                nextRequestButton.layoutParams = layoutParams
            }
            rootLayout.requestLayout()
        }
    }

    /**
     * On small screens, sets the view's top margin to small_margin; views without layout params
     * are skipped.
     */
    private fun applySmallMargin(view: View) {
        if (DisplayUtils.isSmallScreen()) {
            val margin = resources.getDimension(R.dimen.small_margin).toInt()
            val layoutParams = view.layoutParams
            if (layoutParams != null) {
                (layoutParams as ViewGroup.MarginLayoutParams).topMargin = margin
                view.layoutParams = layoutParams
                view.requestLayout()
            }
        }
    }

    private val actionIcon: Drawable?
        get() = BitmapUtils.createStateSelector(
            context,
            R.drawable.ic_remove_user_data,
            R.color.track_item_disable_text_color,
            R.color.order_history_header_text_color,
        )
}
