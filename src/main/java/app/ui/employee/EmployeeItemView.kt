/*
 * Renders one employee row with a name, a formatted phone and a remove button. Construction
 * inflates the layout, binds the three TextViews and sets the remove label. onAttached then fills
 * the text from employee, so employee must be set before it runs. formatPhone builds a decoro mask
 * from the phone mask held by AuthProvider, or from the predefined Russian phone slots when that
 * mask is null.
 */
package app.ui.employee

import android.content.Context
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView

import auth.AuthProvider

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.auth_provider.internal.PhoneNumberFormatter
import com.zenrenix.taxophone.provider.client_info_provider.models.ClientInfo

import app.widget.OverScrollContainer

open class EmployeeItemView(context: Context) : OverScrollContainer(context) {
    lateinit var familyMemberName: TextView

    lateinit var familyMemberPhone: TextView

    lateinit var familyMemberRemove: TextView

    var employee: ClientInfo.Employee? = null

    init {
        initView()
    }

    // Formats the phone with the pattern from AuthProvider, or with the default rules when there is none.
    private fun formatPhone(phone: String): String? {
        var formattedPhone: String? = null
        // An empty phone returns null, so the phone TextView is left blank.
        if (!TextUtils.isEmpty(phone)) {
            val deviceId: String? = AuthProvider.getInstance().phoneMask
            val markupRules: Array<ru.tinkoff.decoro.slots.Slot> =
                    if (deviceId == null) {
                        ru.tinkoff.decoro.slots.PredefinedSlots.RUS_PHONE_NUMBER
                    } else {
                        val parser = ru.tinkoff.decoro.parser.UnderscoreDigitSlotsParser()
                        parser.parseSlots(
                                deviceId.replace(
                                        PhoneNumberFormatter.HASH.toString(),
                                        PhoneNumberFormatter.UNDERSCORE.toString(),
                                        true
                                )
                        )
                    }

            val chain: ru.tinkoff.decoro.Mask = ru.tinkoff.decoro.MaskImpl.createTerminated(markupRules)
            // The raw phone is inserted at the start of the terminated mask, and toString returns
            // the digits laid out in its slots.
            chain.insertFront(phone)
            formattedPhone = chain.toString()
        }
        return formattedPhone
    }

    private fun initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.employee_item_view, this, true)

        bindViews()
        initRemoveButton()
    }

    private fun bindViews() {
        familyMemberName = findViewById(R.id.family_member_name)
        familyMemberPhone = findViewById(R.id.family_member_phone)
        familyMemberRemove = findViewById(R.id.family_member_remove)
    }

    private fun initRemoveButton() {
        familyMemberRemove.setText(R.string.order_history_delete_order)
    }

    protected override fun onAttached() {
        employee?.let {
            familyMemberName.text = it.getName()
            familyMemberPhone.text = formatPhone(it.getPhone())
        }
    }

    fun setRemoveVisible(visible: Boolean) {
        familyMemberRemove.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The listener is attached only if employee is already set when this is called, and the id is
     * read again on each click.
     */
    fun setOnRemoveEmployeeListener(removeListener: (Int) -> Unit) {
        if (employee != null) {
            familyMemberRemove.setOnClickListener {
                removeListener(employee!!.getId())
            }
        }
    }
}
