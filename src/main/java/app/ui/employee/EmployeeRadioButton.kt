package app.ui.employee

import android.content.Context
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo
import com.zenrenix.taxophone.utils.BitmapUtils

import app.widget.OverScrollContainer

class EmployeeRadioButton(context: Context) : OverScrollContainer(context) {

    lateinit var familyMemberName: TextView

    lateinit var familyMemberPhone: TextView

    lateinit var familyOptionCheck: ImageView

    var employee: ClientInfo.Employee? = null

    var checked: Boolean = false

    init {
        initView()
    }

    private fun initView() {
        // Attaching to this container adds the inflated children directly, so the findViewById
        // calls below find them.
        LayoutInflater.from(getContext()).inflate(R.layout.checkable_employee_item_view, this, true)

        bindViews()
    }

    private fun bindViews() {
        familyMemberName = findViewById(R.id.family_member_name)
        familyMemberPhone = findViewById(R.id.family_member_phone)
        familyOptionCheck = findViewById(R.id.employee_options_check)
    }

    /**
     * Does nothing while employee is null. The icon follows checked only as of this call, so
     * onAttached must run again after checked changes.
     */
    public override fun onAttached() {
        employee?.let {
            familyMemberName.text = it.getName()
            familyMemberPhone.text = it.getPhone()
            familyOptionCheck.setImageDrawable(
                if (checked)
                    BitmapUtils.createAccentTintedDrawable(context, R.drawable.icon_radio_button_active)
                else {
                    BitmapUtils.tintDrawableWithColor(
                            context,
                            R.drawable.icon_radio_button_inactive_empty,
                            R.color.auth_view_toolbar_action_color
                    )
                }
            )
        }
    }

    /**
     * Reads the shown text, not employee, so it stays empty until onAttached has run with an
     * employee set.
     */
    val phone: String
        get() = familyMemberPhone.text.toString().trim()
}
