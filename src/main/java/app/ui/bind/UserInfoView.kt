/*
 * Builds a profile screen by inflating its layout into this scrolling container and caching the
 * child views, then lets a caller fill it in through listener callbacks. The constructor runs
 * inflateLayout and then bindViews, so every lateinit widget is assigned before any callback can
 * touch it. Each callback either fills in and shows a widget or hides it with GONE, so hidden
 * parts take no layout space. Header, menu buttons and links take click lambdas that replace
 * earlier listeners. The snackbar field is the only state kept between calls, and showMessage uses
 * it so that only one message is on screen at a time.
 */
package app.ui.bind

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.user_info.views.LinkToProfilePart
import com.zenrenix.taxophone.ui.user_info.views.ProfileButton
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class UserInfoView(context: Context) : OverScrollContainer(context), TopBarListener {
    /**
     * Holds the most recent message so the next showMessage call can dismiss it before showing its
     * own.
     */
    private var snackbar: Snackbar? = null

    /**
     * All these are assigned in bindViews during construction; reading one earlier would throw an
     * uninitialized property error.
     */
    lateinit var rootLayout: ConstraintLayout
    lateinit var profileImageView: ImageView
    lateinit var clientNameTextView: TextView
    lateinit var clientRatingTextView: TextView
    lateinit var profileClickableView: View
    lateinit var profileEditImageView: ImageView
    lateinit var balanceLink: LinkToProfilePart
    lateinit var tripsProfileButton: ProfileButton
    lateinit var bonusesProfileButton: ProfileButton
    lateinit var inviteProfileButton: ProfileButton
    lateinit var friendsBonusesProfileButton: ProfileButton
    lateinit var bonusLink: LinkToProfilePart
    lateinit var whiteFlap: View
    lateinit var loadInProgress: ProgressBar

    /**
     * The getter builds a new state selector on each read, so each bindToTopBar call gets a fresh
     * drawable tinted with the two accent colors.
     */
    private val actionIcon: Drawable
        get() = BitmapUtils.createStateSelector(context, R.drawable.ic_profile_more, R.color.accent, R.color.accent_darken)

    init {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the inflated views become children of this container, which is
        // what lets bindViews find them with this view's findViewById.
        LayoutInflater.from(context).inflate(R.layout.layout_user_info_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        rootLayout = findViewById(R.id.root_view)
        profileImageView = findViewById(R.id.menu_header_icon)
        clientNameTextView = findViewById(R.id.menu_header_icon_need_auth)
        clientRatingTextView = findViewById(R.id.menu_header_user_rating)

        profileClickableView = findViewById<View>(R.id.rounded_corners_background)
        profileEditImageView = findViewById<ImageView>(R.id.profile_edit_icon)

        balanceLink = findViewById<LinkToProfilePart>(R.id.detail_link)
        tripsProfileButton = findViewById<ProfileButton>(R.id.trips)
        bonusesProfileButton = findViewById<ProfileButton>(R.id.bonuses)
        inviteProfileButton = findViewById<ProfileButton>(R.id.invites)
        friendsBonusesProfileButton = findViewById<ProfileButton>(R.id.friends_bonuses)
        bonusLink = findViewById<LinkToProfilePart>(R.id.promo_info_link)

        whiteFlap = findViewById<View>(R.id.white_flap)
        loadInProgress = findViewById<ProgressBar>(R.id.load_progress)
    }


    /**
     * Nothing needs to happen on attach here; all widget state is set by the other callbacks.
     */
    override fun onAttached() { }

    /**
     * Styles the shared top bar for this screen, then calls its onAttached last, after every
     * setter has run.
     */
    override fun bindToTopBar(topBarView: TopBarView, backClickCallback: Callback?, actionListener: TopBarView.TopBarActionListener?) {
        topBarView.setShouldShowTitle(true)
        topBarView.setBackButtonState(true, false)
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // The listener is installed even when backClickCallback is null; a click then does
        // nothing.
        topBarView.backButton.setOnClickListener { backClickCallback?.call() }
        topBarView.setTitle(topBarView.resources.getString(R.string.activity_auth_title_after))
        topBarView.setActionButton(actionIcon, actionListener)
        topBarView.onAttached()
    }

    override fun showPhoto(avatar: Bitmap?, name: String, rating: String?, clickHandler: () -> Unit) {
        // Replacing the listener on each call means only the latest clickHandler fires.
        profileClickableView.setOnClickListener { clickHandler.invoke() }

        // An empty name clears the text as well as hiding the view, so an old name can't reappear
        // if visibility changes later.
        if (name.isNotEmpty()) {
            clientNameTextView.text = name
            clientNameTextView.visibility = VISIBLE
        } else {
            clientNameTextView.text = null
            clientNameTextView.visibility = GONE
        }
        // Null and "" both hide the rating. For "4.8", the text shows with a tinted star on the
        // start side, which follows RTL layouts. When hidden, the star is removed too.
        if (rating != null && rating.isNotEmpty()) {
            clientRatingTextView.text = rating
            clientRatingTextView.visibility = VISIBLE

            val drawable = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_small_star)
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(drawable, null, null, null)
        } else {
            clientRatingTextView.text = null
            clientRatingTextView.visibility = GONE
            clientRatingTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null)
        }

        // Padding is reset to zero here because an earlier call without an avatar may have inset
        // the view.
        if (avatar != null) {
            profileImageView.setPadding(0, 0, 0, 0)
            profileImageView.scaleType = ImageView.ScaleType.FIT_CENTER
            profileImageView.setImageBitmap(avatar)
        } else {
            // getDimension returns pixels as a float and toInt truncates, so 12.75 becomes 12.
            val padding = resources.getDimension(R.dimen.menu_header_icon_padding).toInt()
            profileImageView.setPadding(padding, padding, padding, padding)
            val drawable = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_profile_default)
            // CENTER_INSIDE keeps the default icon from being scaled up past its own size within
            // the padded area.
            profileImageView.scaleType = ImageView.ScaleType.CENTER_INSIDE
            profileImageView.setImageDrawable(drawable)
        }

        // The edit icon is shown on every call, whether or not there is an avatar.
        val drawable = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_profile_edit)
        profileEditImageView.setImageDrawable(drawable)
        profileEditImageView.visibility = VISIBLE
    }

    override fun setCommonLoadProgress(loading: Boolean) {
        // This overlay is separate from the progress bar driven by setLoading; the two are toggled
        // independently.
        whiteFlap.visibility = if (loading) VISIBLE else GONE
    }

    /**
     * Fills and shows tripsProfileButton. The hide branch changes only visibility, so the old
     * title, value and listener stay in place. onAttached runs after the properties are set. A
     * null clickHandler leaves a listener that does nothing.
     */
    override fun showDriverMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?) {
        if (visible) {
            tripsProfileButton.visibility = VISIBLE
            tripsProfileButton.title = title
            tripsProfileButton.image = icon
            tripsProfileButton.value = value
            tripsProfileButton.setOnClickListener { clickHandler?.invoke() }
            tripsProfileButton.onAttached()
        } else {
            tripsProfileButton.visibility = GONE
        }
    }

    /**
     * Same pattern as showDriverMenu, applied to friendsBonusesProfileButton.
     */
    override fun showOrderMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?) {
        if (visible) {
            friendsBonusesProfileButton.visibility = VISIBLE
            friendsBonusesProfileButton.title = title
            friendsBonusesProfileButton.image = icon
            friendsBonusesProfileButton.value = value
            friendsBonusesProfileButton.setOnClickListener { clickHandler?.invoke() }
            friendsBonusesProfileButton.onAttached()
        } else {
            friendsBonusesProfileButton.visibility = GONE
        }
    }

    /**
     * Same pattern, applied to inviteProfileButton.
     */
    override fun showAvatarMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?) {
        if (visible) {
            inviteProfileButton.visibility = VISIBLE
            inviteProfileButton.title = title
            inviteProfileButton.image = icon
            inviteProfileButton.value = value
            inviteProfileButton.setOnClickListener { clickHandler?.invoke() }
            inviteProfileButton.onAttached()
        } else {
            inviteProfileButton.visibility = GONE
        }
    }

    /**
     * Same pattern, applied to bonusesProfileButton.
     */
    override fun showCarMenu(visible: Boolean, title: String, icon: Drawable, value: String, clickHandler: (() -> Unit)?) {
        if (visible) {
            bonusesProfileButton.visibility = VISIBLE
            bonusesProfileButton.title = title
            bonusesProfileButton.image = icon
            bonusesProfileButton.value = value
            bonusesProfileButton.setOnClickListener { clickHandler?.invoke() }
            bonusesProfileButton.onAttached()
        } else {
            bonusesProfileButton.visibility = GONE
        }
    }

    override fun setLoading(loading: Boolean) {
        loadInProgress.visibility = if (loading) VISIBLE else GONE
    }

    /**
     * Each link is configured on its own flag. A hidden link has its text cleared and its listener
     * removed. onAttached is still called so it redraws with null text. Visibility is set last in
     * both branches.
     */
    override fun setButtonsEnabled(balanceTabVisible: Boolean, bonusTabVisible: Boolean, balanceClickHandler: () -> Unit, bonusClickHandler: () -> Unit) {
        if (balanceTabVisible) {
            balanceLink.text = resources.getString(R.string.profile_option_balance_link)
            balanceLink.image = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_profile_link)
            balanceLink.onAttached()
            balanceLink.setOnClickListener { balanceClickHandler.invoke() }
            balanceLink.visibility = VISIBLE
        } else {
            balanceLink.text = null
            balanceLink.onAttached()
            balanceLink.setOnClickListener(null)
            balanceLink.visibility = GONE
        }

        if (bonusTabVisible) {
            bonusLink.text = resources.getString(R.string.profile_option_promo_link)
            bonusLink.image = BitmapUtils.createAccentTintedDrawable(context, R.drawable.ic_bonus_conditions)
            bonusLink.onAttached()
            bonusLink.setOnClickListener { bonusClickHandler.invoke() }
            bonusLink.visibility = VISIBLE
        } else {
            bonusLink.text = null
            bonusLink.onAttached()
            bonusLink.setOnClickListener(null)
            bonusLink.visibility = GONE
        }
    }

    /**
     * Only one snackbar is kept at a time: any one still showing is dismissed first.
     */
    override fun showMessage(text: String) {
        val s = snackbar
        if (s != null && s.isShown) s.dismiss()

        // The message is anchored on rootLayout and stays on screen for the short duration unless
        // its action is tapped.
        snackbar = Snackbar.make(rootLayout, text, Snackbar.LENGTH_SHORT)
        // The action reads the snackbar field when tapped, so it closes whichever message is
        // current.
        snackbar!!.setAction(R.string.app_error_dialog_btn, { snackbar!!.dismiss() })
        snackbar!!.show()
    }
}
