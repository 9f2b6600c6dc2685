/*
 * Builds the about screen: the constructor inflates a layout into this scrolling container and
 * caches its child views, and the caller then fills it through the AboutView methods (app name,
 * icon, version, limited-mode label, the update button, four optional menu rows, the top bar and a
 * snackbar). Every view field is lateinit and assigned in bindViews, which runs from init, so
 * every other method depends on construction having finished. Menu rows hold only the callbacks
 * passed in; the click helpers just invoke them. A single Snackbar is created on first use and
 * reused for later messages.
 */
package app.about

import address.model.ButtonStyle
import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

class AboutView2(context: Context) : OverScrollContainer(context), AboutView {

    /**
     * Assigned in bindViews; also serves as the anchor view for the Snackbar created in
     * showSnackbar.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var iconImageView: ImageView
    private lateinit var appNameTextView: TextView
    private lateinit var updateButton: Button
    private lateinit var privacyTextView: TextView
    private lateinit var privacyDivider: View
    private lateinit var userDataTextView: TextView
    private lateinit var userDataChangeDivider: View
    private lateinit var demoTextView: TextView
    private lateinit var demoTextViewDivider: View
    private lateinit var yandexMapTermsView: TextView
    private lateinit var yandexMapTermsDivider: View
    private lateinit var versionTextView: TextView
    private lateinit var limitedModeTextView: TextView
    /**
     * Null until the first showSnackbar call; after that the same instance is kept and only its
     * text and action change.
     */
    private var snackbar: Snackbar? = null

    /**
     * The layout is inflated with attachToRoot false and then added by hand; bindViews must come
     * after addView, because findViewById searches only views already attached under this
     * container.
     */
    private fun inflateView() {
        val inflater = LayoutInflater.from(context)
        val view = inflater.inflate(R.layout.layout_about_view, this, false)
        addView(view)
        bindViews()
    }

    /**
     * The view argument is ignored; a null callback makes the back click do nothing.
     */
    private fun callIfNotNull(callback: Callback?, v: View) {
        callback?.call()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.about_root_view)
        iconImageView = findViewById(R.id.about_icon)
        appNameTextView = findViewById(R.id.about_title)
        updateButton = findViewById(R.id.about_update)
        privacyTextView = findViewById(R.id.about_view_privacy)
        privacyDivider = findViewById(R.id.about_view_privacy_divider)
        userDataTextView = findViewById(R.id.about_view_user_data_change)
        demoTextView = findViewById(R.id.about_view_demo)
        demoTextViewDivider = findViewById(R.id.about_view_demo_divider)
        yandexMapTermsView = findViewById(R.id.about_view_map_terms)
        yandexMapTermsDivider = findViewById(R.id.about_view_map_terms_divider)
        versionTextView = findViewById(R.id.about_view_version)
        limitedModeTextView = findViewById(R.id.about_view_limit_mode)
        userDataChangeDivider = findViewById(R.id.about_view_user_data_change_divider)
    }

    /**
     * Each flag/callback pair drives one row and its divider; the four rows are bound
     * independently, so their order here does not matter.
     */
    override fun showOptions(
        onShowPrivacy: () -> Unit,
        showPrivacy: Boolean,
        onUserDataChange: () -> Unit,
        showUserData: Boolean,
        onShowDemo: () -> Unit,
        showDemo: Boolean,
        onYandexClick: () -> Unit,
        showYandexTerms: Boolean
    ) {
        bindPrivacy(onShowPrivacy, showPrivacy)
        bindUserData(onUserDataChange, showUserData)
        bindDemoItem(onShowDemo, showDemo)
        bindYandexMapTerms(onYandexClick, showYandexTerms)
    }

    override fun configureTopBar(topBarView: TopBarView, onBackClick: Callback?) {
        topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.activity_about_company_title))
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            setClickListener { v -> callIfNotNull(onBackClick, v) }
            setBackButtonState(true, false)
            onAttached()
        }
    }

    /**
     * An on-screen snackbar is dismissed first, then the same instance is re-shown with new text;
     * its duration stays the LENGTH_SHORT chosen when it was first made.
     */
    override fun showSnackbar(text: String, actionText: String?, action: (() -> Unit)?) {
        if (snackbar != null && (snackbar?.isShown == true)) {
            snackbar?.dismiss()
        }
        if (snackbar == null) {
            snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        }
        snackbar!!.setText(text)
        // A null actionText falls back to a fixed string resource, so the action button is always
        // shown.
        val btnText: String = actionText ?: context.getString(R.string.app_error_dialog_btn)
        // The listener is replaced on every call, so only the action from the latest message can
        // run.
        snackbar!!.setAction(btnText) { v: View -> onSnackbarAction(action, v) }
        snackbar!!.show()
    }

    /**
     * Unlike the privacy and user-data rows, this row always gets its text and listener; the flag
     * only toggles the row and its divider between VISIBLE and GONE.
     */
    private fun bindDemoItem(onShowDemo: () -> Unit, show: Boolean) {
        val demoTitle = demoTextView.resources.getString(R.string.menu_bottom_item_guide)
        demoTextView.text = demoTitle
        demoTextView.setOnClickListener { v: View -> onDemoClick(onShowDemo, v) }
        demoTextView.visibility = if (show) View.VISIBLE else View.GONE
        demoTextViewDivider.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun onDemoClick(onShowDemo: () -> Unit, v: View) {
        onShowDemo.invoke()
    }

    /**
     * When show is false, only visibility changes, so the text and listener from any earlier bind
     * stay on the hidden view.
     */
    private fun bindPrivacy(onShowPrivacy: () -> Unit, show: Boolean) {
        if (show) {
            privacyDivider.visibility = View.VISIBLE
            privacyTextView.visibility = View.VISIBLE
            privacyTextView.text =
                privacyTextView.resources.getString(R.string.activity_privacy_policy_title)

            privacyTextView.setOnClickListener { v: View -> onPrivacyClick(onShowPrivacy, v) }
        } else {
            privacyTextView.visibility = View.GONE
            privacyDivider.visibility = View.GONE
        }
    }

    private fun onPrivacyClick(onShowPrivacy: () -> Unit, v: View) {
        onShowPrivacy.invoke()
    }

    override fun setAppName(name: String) {
        appNameTextView.text = name
    }

    override fun setIcon(icon: Bitmap) {
        iconImageView.setImageBitmap(icon)
    }

    /**
     * Both null and an empty string clear the label and collapse it with GONE; for example ""
     * hides it just as null does.
     */
    override fun setLimitedMode(name: String?) {
        if ((name != null) && name.isNotEmpty()) {
            limitedModeTextView.text = name
            limitedModeTextView.visibility = View.VISIBLE
        } else {
            limitedModeTextView.text = null
            limitedModeTextView.visibility = View.GONE
        }
    }

    override fun setTaxophoneVersion(version: String) {
        versionTextView.text = version
    }

    override fun setUpdateHandler(handler: () -> Unit) {
        updateButton.text = context.getString(R.string.about_update_btn_text)
        updateButton.setOnClickListener { v: View -> onUpdateClick(handler, v) }
    }

    private fun onUpdateClick(handler: () -> Unit, v: View) {
        handler.invoke()
    }

    /**
     * Same pattern as bindPrivacy: text and listener are set only when the row is shown.
     */
    private fun bindUserData(onUserDataChange: () -> Unit, show: Boolean) {
        if (show) {
            userDataChangeDivider.visibility = View.VISIBLE
            userDataTextView.visibility = View.VISIBLE
            userDataTextView.text =
                userDataTextView.resources.getString(R.string.personal_data_request)

            userDataTextView.setOnClickListener { v: View -> onUserDataClick(onUserDataChange, v) }
        } else {
            userDataTextView.visibility = View.GONE
            userDataChangeDivider.visibility = View.GONE
        }
    }

    private fun onUserDataClick(onUserDataChange: () -> Unit, v: View) {
        onUserDataChange.invoke()
    }

    override fun onAttached() {}

    /**
     * Like bindDemoItem, this sets text and listener every time and uses the flag only for
     * visibility.
     */
    private fun bindYandexMapTerms(onYandexClick: () -> Unit, show: Boolean) {
        val termsTitle = resources.getString(R.string.yandex_map_terms)
        yandexMapTermsView.text = termsTitle
        yandexMapTermsView.setOnClickListener { v: View -> onYandexClick(onYandexClick, v) }
        yandexMapTermsView.visibility = if (show) View.VISIBLE else View.GONE
        yandexMapTermsDivider.visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun onYandexClick(onYandexClick: () -> Unit, v: View) {
        onYandexClick.invoke()
    }


    /**
     * The !! holds because this listener is only attached in showSnackbar after the snackbar has
     * been created; a null action means the button just dismisses.
     */
    private fun onSnackbarAction(action: (() -> Unit)?, v: View) {
        snackbar!!.dismiss()
        action?.invoke()
    }

    /**
     * Property initializers run in textual order, so snackbar is already null when this block
     * inflates the layout and assigns the lateinit views.
     */
    init {
        inflateView()
    }
}
