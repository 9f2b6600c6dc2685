/*
 * A three-choice picker for day, night or system theme, built as rows inflated from a shared
 * list-item layout into the root LinearLayout. onAttached clears and rebuilds the rows in the
 * order day, night, system, keeping each row's icon in a field. Tapping a row's title stores its
 * mode in selectedMode, notifies the listener, then repaints all three icons so only the chosen
 * one shows the accent-tinted checkbox. selectedMode starts as SYSTEM and is public; a change made
 * from outside appears only after onAttached or refreshIcons runs.
 */
package com.zenrenix.taxophone.ui.settings.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.utils.BitmapUtils

class LightModeSelectView : OverScrollContainer {

    var listener : ModeChangeListener? = null

    /**
     * Assigned only when onAttached builds the rows, so calling refreshIcons before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var whiteIcon: ImageView
    private lateinit var darkIcon: ImageView
    private lateinit var systemIcon: ImageView

    var selectedMode: DarkMode = DarkMode.SYSTEM

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        inflateLayout()
    }

    private fun inflateLayout() {
        // attachToRoot is true, so the inflated layout becomes a child of this container and holds
        // root_view.
        LayoutInflater.from(context).inflate(R.layout.light_mode_select_view, this, true)
    }

    interface ModeChangeListener {
        fun onModeSelected(mode: DarkMode)
    }

    public override fun onAttached() {
        // Clearing first keeps a repeated attach from stacking duplicate rows and leaves the icon
        // fields pointing at the current rows.
        clearOptions()
        addWhiteOption()
        addDarkOption()
        addSystemOption()
    }

    private fun clearOptions() {
        findViewById<LinearLayout>(R.id.root_view).removeAllViews()
    }

    private fun addDarkOption() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Inflated with a null parent, so the layout_ attributes on the item's root are not
        // applied; addView then gives it default LinearLayout params.
        val optionView = inflater.inflate(R.layout.list_item_city, null)
        val darkText = optionView.findViewById<TextView>(R.id.item_city_title)
        darkText.setText(R.string.day_night_sittings_msg_night)

        darkIcon = optionView.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.DARK, darkIcon)

        // Only the title text takes clicks; tapping the icon does nothing.
        darkText.setOnClickListener {
            selectedMode = DarkMode.DARK
            listener?.onModeSelected(selectedMode)
            refreshIcons()
        }

        rootView.addView(optionView)
    }

    private fun addSystemOption() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val optionView = inflater.inflate(R.layout.list_item_city, null)
        val systemText = optionView.findViewById<TextView>(R.id.item_city_title)
        systemText.setText(R.string.day_night_sittings_msg_system)

        systemIcon = optionView.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.SYSTEM, systemIcon)

        systemText.setOnClickListener {
            selectedMode = DarkMode.SYSTEM
            listener?.onModeSelected(selectedMode)
            refreshIcons()
        }

        rootView.addView(optionView)
    }

    private fun addWhiteOption() {
        val rootView = findViewById<LinearLayout>(R.id.root_view)
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val optionView = inflater.inflate(R.layout.list_item_city, null)
        val whiteText = optionView.findViewById<TextView>(R.id.item_city_title)
        whiteText.setText(R.string.day_night_sittings_msg_day)

        whiteIcon = optionView.findViewById(R.id.item_city_icon)
        updateIcon(DarkMode.WHITE, whiteIcon)

        whiteText.setOnClickListener {
            selectedMode = DarkMode.WHITE
            listener?.onModeSelected(selectedMode)
            refreshIcons()
        }

        rootView.addView(optionView)
    }

    private fun updateIcon(mode: DarkMode, icon: ImageView) {
        // For example, with selectedMode DARK, the dark row gets the tinted active checkbox and
        // the day and system rows get the inactive icon.
        if (mode == selectedMode) {
            icon.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context,
                    R.drawable.icon_checkbox_active
                )
            )
        } else {
            icon.setImageResource(R.drawable.icon_chek_inactive)
        }
    }

    /**
     * Needed after any change to selectedMode, since updateIcon only draws the state at the time
     * it runs.
     */
    fun refreshIcons() {
        updateIcon(DarkMode.WHITE, whiteIcon)
        updateIcon(DarkMode.DARK, darkIcon)
        updateIcon(DarkMode.SYSTEM, systemIcon)
    }
}
