/*
 * Builds the settings screen as a view that inflates one layout, finds its rows and exposes
 * setters through SettingsItemsView, so a caller can give each row text, checked state, visibility
 * and a callback. The constructor inflates, then binds views, then wires click forwarding, then
 * sets up over-scroll, so every lateinit row except topBarView is set once construction ends.
 * topBarView comes from outside through setupTopBar and must be set before setTitle runs. The
 * screen switches between the scrolling list of rows and a separate light-mode selector, and
 * choices made in the selector reach the caller through ColorModeListener.
 */
package settings

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import androidx.core.widget.NestedScrollView
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.ui.settings.SettingsItemsView
import com.zenrenix.taxophone.ui.settings.views.LightModeSelectView
import com.zenrenix.taxophone.view.view.TaxophoneCheckbox
import com.zenrenix.taxophone.view.view.main_menu.LinkToOtherViewView
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class SettingsView(context: Context) : OverScrollContainer(context), SettingsItemsView {

    /**
     * Not found in the inflated layout; it stays unset until setupTopBar assigns it, and reading
     * it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var topBarView: TopBarView
    lateinit var changeCityView    : LinkToOtherViewView
    lateinit var changeCityClickable    : View
    lateinit var changeLanguageView: LinkToOtherViewView
    lateinit var changeLanguageClickable: View
    lateinit var navigationItem    : TaxophoneCheckbox
    lateinit var pushInfoItem      : TaxophoneCheckbox
    lateinit var mailInfoItem      : TaxophoneCheckbox
    lateinit var smsNotifyItem     : TaxophoneCheckbox
    lateinit var callsNotifyItem   : TaxophoneCheckbox
    lateinit var codeResetView: LinkToOtherViewView
    lateinit var codeResetClickable: View
    lateinit var codeResetDivider: View
    lateinit var dayNightDivider : View
    lateinit var dayNightView : LinkToOtherViewView
    lateinit var dayNightClickable : View
    lateinit var lightModeSelectView : LightModeSelectView


    /**
     * The scrolling list of rows; it is hidden while the light-mode selector is shown, and shown
     * again by refreshItems.
     */
    lateinit var container: NestedScrollView

    init {
        initialize()
    }

    private fun initialize() {
        val layoutInflater = LayoutInflater.from(context)
        // The layout is inflated with attachToRoot false and then added by hand, so the inflated
        // root becomes this container's single child and findViewById below can reach its rows.
        addView(layoutInflater.inflate(R.layout.layout_settings_view, this, false))

        // Binding must come before the listeners and over-scroll setup, because both read the
        // lateinit fields set here.
        bindViews()
        setClickListeners()

        applyOverScrollMode(container)
    }

    private fun bindViews() {
        container = findViewById(R.id.scrollable_container)
        changeCityView = findViewById(R.id.layout_settings_change_city)
        changeCityClickable = findViewById(R.id.layout_settings_change_city_clickable)
        changeLanguageView = findViewById(R.id.layout_settings_change_language)
        changeLanguageClickable = findViewById(R.id.layout_settings_change_language_clickable)
        navigationItem = findViewById(R.id.layout_settings_geo_location)
        pushInfoItem = findViewById(R.id.layout_settings_push_info)
        mailInfoItem = findViewById(R.id.layout_settings_mail_info)
        smsNotifyItem = findViewById(R.id.layout_settings_disable_sms)
        callsNotifyItem = findViewById(R.id.layout_settings_disable_calls)
        codeResetView = findViewById(R.id.layout_settings_code_reset)
        codeResetClickable = findViewById(R.id.layout_settings_code_reset_clickable)
        codeResetDivider = findViewById(R.id.divider_7)
        dayNightView = findViewById(R.id.day_night_change_anchor)
        dayNightClickable = findViewById(R.id.day_night_change_anchor_clickable)
        dayNightDivider = findViewById(R.id.divider_8)
        lightModeSelectView = findViewById(R.id.light_mode_select_view)
    }

    private fun setClickListeners() {
        // Forward clicks on the outer areas to the items' own clickable views
        changeCityClickable.setOnClickListener { view -> view.post { changeCityView.clickable.performClick() } }
        changeLanguageClickable.setOnClickListener { view -> view.post { changeLanguageView.clickable.performClick() } }
    }

    /**
     * Needs setupTopBar to have run first, since topBarView is not bound from the layout;
     * onAttached redraws the bar with the new title.
     */
    override fun setTitle(titleId: Int) {
        topBarView.setTitle(context.getString(titleId))
        topBarView.onAttached()
    }

    override fun setupDarkModeItem(
        onChangeMailInfo: (Boolean) -> Unit,
        checked: Boolean,
        visible: Boolean,
        enabled: Boolean
    ) {
        with(mailInfoItem) {
            setTitleText(R.string.about_company_activity_mail_informing)
            setTitleStyleBold(true)
            setDescText(R.string.about_company_activity_mail_informing_comment)
            setChecked(checked)
            setSwitchListener { onChangeMailInfo.invoke(it) }
            isEnabled = enabled
            // GONE rather than INVISIBLE, so a hidden row takes no space in the list.
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    override fun setupCityItem(onChangeCity: () -> Unit, cityMode: Boolean) {
        with(changeCityView) {
            setArrowColor(R.color.accent)
            setTitleBold()
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onChangeCity.invoke() }
            // onAttached is called after the colours, style and listener are set, so the row is
            // redrawn with all of them.
            onAttached()
            visibility = if (cityMode) View.VISIBLE else View.GONE
            // Inside the with block, visibility is changeCityView's value just set, so the outer
            // tap area is hidden along with the row and leaves no empty clickable strip.
            changeCityClickable.visibility = visibility
        }
    }

    /**
     * When visible is false, the method returns before any text, checked state or listener is
     * applied. A later call with visible true therefore sets up the row in full.
     */
    override fun setupLanguageItem(onChange: (Boolean) -> Unit, checked: Boolean, visible: Boolean) {
        if (!visible) {
            callsNotifyItem.visibility = View.GONE
            return
        }
        with(callsNotifyItem) {
            setTitleText(R.string.settings_calls_notify_title)
            setTitleStyleBold(true)
            setDescText(R.string.settings_calls_notify_desc)
            setChecked(checked)
            visibility = View.VISIBLE
            setSwitchListener { onChange.invoke(it) }
        }
    }

    /**
     * Left empty; rows are filled by the individual setup and setter calls instead.
     */
    override fun applyData() {
    }

    override fun setupMailItem(
        onDayNightClick : () -> Unit,
        dayNightMode    : Boolean
    ) {
        with(dayNightView) {
            setArrowColor(R.color.accent)
            setTitleBold()
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onDayNightClick.invoke() }
            setTextResource(R.string.day_night_sittings_title)
            onAttached()
            // One value drives the row, its divider and its tap area, so hiding the row never
            // leaves an orphan divider or a hidden clickable area.
            val visibility = if (dayNightMode) View.VISIBLE else View.GONE
            this.visibility = visibility
            dayNightDivider.visibility = visibility
            dayNightClickable.visibility = visibility
        }
    }
    /**
     * Adapts an optional lambda to the selector's listener interface; with a null callback, mode
     * picks are ignored.
     */
    class ColorModeListener(private val callback: ((DarkMode) -> Unit)?): LightModeSelectView.ModeChangeListener{
        override fun onModeSelected(mode: DarkMode) {
            callback?.invoke(mode)
        }

    }
    /**
     * Puts the selector on screen in place of the list: it stores the mode, redraws its icons to
     * match, then shows the selector and hides the list. refreshItems undoes the swap.
     */
    override fun setDarkMode(selected: DarkMode) {
        lightModeSelectView.selectedMode = selected
        lightModeSelectView.refreshIcons()
        lightModeSelectView.visibility = View.VISIBLE
        container.visibility = View.GONE
    }
    override fun refreshItems() {
        lightModeSelectView.visibility = View.GONE
        container.visibility = View.VISIBLE
    }

    /**
     * Keeps a reference to the passed bar, so later setTitle calls go to it. applyData runs last
     * so the bar is drawn with every option set above.
     */
    override fun setupTopBar(topBarView: TopBarView, clickListener: Callback?) {
        this.topBarView = topBarView.apply {
            setShouldShowTitle(true)
            setTitle(context.getString(R.string.nav_item_settings))
            applyTitleStyle()
            setBackgroundType(ButtonStyle.WHITE)
            setBackBackgroundType(ButtonStyle.WHITE)
            // The callback is optional; with null, taps on the bar do nothing.
            setClickListener { clickListener?.call() }
            setBackButtonState(true, false)
            applyData()
        }
    }

    /**
     * Unlike the other link rows, this one sets no visibility, so the language row keeps whatever
     * visibility the layout gives it.
     */
    override fun setupLogoutItem(onChangeLanguage: () -> Unit) {
        with(changeLanguageView) {
            setTitleBold()
            setArrowColor(R.color.accent)
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onChangeLanguage.invoke() }
            onAttached()
        }
    }

    override fun setupSmsItem(
        onChange: (Boolean) -> Unit,
        smsMode: Boolean,
        smsModeMode: Boolean
    ) {
        // Only the last flag decides whether the row is shown. For example, (cb, true, false)
        // hides the row and ignores smsMode, while (cb, false, true) shows it unchecked.
        if (!smsModeMode) {
            smsNotifyItem.visibility = View.GONE
            return
        }
        with(smsNotifyItem) {
            setTitleText(R.string.settings_sms_notify_title)
            setTitleStyleBold(true)
            setDescText(R.string.settings_sms_notify_desc)
            setChecked(smsMode)
            visibility = View.VISIBLE
            setSwitchListener { onChange.invoke(it) }
        }
    }

    /**
     * Sets neither visibility nor enabled state, so the row keeps its layout defaults for both.
     */
    override fun setupNotifyItem(onChangeNav: (Boolean) -> Unit, flighted: Boolean) {
        with(navigationItem) {
            setTitleText(R.string.gps_request)
            setTitleStyleBold(true)
            setDescText(R.string.gps_request_description)
            setChecked(flighted)
            setSwitchListener { onChangeNav.invoke(it) }
        }
    }

    override fun setupAutoSwitchItem(onChangePush: (Boolean) -> Unit, flighted: Boolean) {
        with(pushInfoItem) {
            setTitleText(R.string.push_request)
            setTitleStyleBold(true)
            setDescText(R.string.push_request_description)
            setChecked(flighted)
            setSwitchListener { onChangePush.invoke(it) }
        }
    }

    /**
     * Follows the same pattern as setupMailItem: the row, divider_7 and the tap area share one
     * visibility.
     */
    override fun setupPhoneItem(onCodeReset: () -> Unit,  codeResetMode: Boolean) {
        with(codeResetView) {
            setArrowColor(R.color.accent)
            setTitleBold()
            setTextColor(R.color.settings_text_color)
            clickable.setOnClickListener { onCodeReset.invoke() }
            onAttached()
            val visibility = if (codeResetMode) View.VISIBLE else View.GONE
            this.visibility = visibility
            codeResetDivider.visibility = visibility
            codeResetClickable.visibility = visibility
        }
    }

    override fun setChangeCitySubtitle(subtitle: String) {
        changeCityView.setSubtitle(subtitle)
    }

    /**
     * Android resource ids are never 0, so 0 means no title and the row keeps its current text.
     */
    override fun setChangeCityTitle(cityTitleId: Int) {
        if (cityTitleId!=0)  changeCityView.setTextResource(cityTitleId)
    }

    override fun setChangeCodeResetSubTitle(subtitle: String) {
        codeResetView.setSubtitle(subtitle)
    }

    override fun setChangeCodeResetTitle(titleId: Int) {
        if (titleId!=0)  codeResetView.setTextResource(titleId)
    }

    /**
     * The when is used as an expression, so it must cover every DarkMode value; for example,
     * DarkMode.DARK shows the night message under the fixed day/night title.
     */
    override fun setChangeDayNightSubtitle(darkMode: DarkMode) {
        val mode  = when(darkMode){
            DarkMode.WHITE -> R.string.day_night_sittings_msg_day
            DarkMode.DARK -> R.string.day_night_sittings_msg_night
            DarkMode.SYSTEM -> R.string.day_night_sittings_msg_system
        }
        val subTitleString= context.getString(mode)
        dayNightView.setTextResource(R.string.day_night_sittings_title)
        dayNightView.setSubtitle(subTitleString)
    }

    override fun setChangeLanguageSubtitle(subtitle: String) {
        changeLanguageView.setSubtitle(subtitle)
    }

    /**
     * Has no zero check, unlike the city and code-reset title setters, so the id is always passed
     * to the row.
     */
    override fun setChangeLanguageTitle(titleId: Int) {
        changeLanguageView.setTextResource(titleId)
    }

    /**
     * Replaces any earlier listener on the selector; passing null keeps a wrapper in place that
     * ignores selections.
     */
    override fun setColorModeListener(listener: ((DarkMode) -> Unit)?) {
        lightModeSelectView.listener = ColorModeListener(listener)
    }


    /**
     * These three setters change only the enabled state and leave text, checked state and
     * visibility as the setup calls left them.
     */
    override fun setMailInfoItemState(enabled: Boolean) {
        mailInfoItem.isEnabled = enabled
    }
    override fun setSMSNotifyItemState(enabled: Boolean) {
        smsNotifyItem.isEnabled = enabled
    }
    override fun setCallsNotifyItemState(enabled: Boolean) {
        callsNotifyItem.isEnabled = enabled
    }
}
