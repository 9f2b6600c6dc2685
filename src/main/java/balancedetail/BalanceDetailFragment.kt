/*
 * Shows one account on a pager page: a title chosen by account type, the account name, a type
 * icon, and the balance when the account allows it. newInstance puts the account in a plain field
 * before the fragment is shown. onViewCreated then finds the item view and calls updateViews,
 * which fills every part of it from that account.
 */
package balancedetail

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.DrawableRes
import appstate.PaymentManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel
import com.zenrenix.taxophone.ui.balance_detail.views.AccountItemView
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.view.fragments.base.BaseFragment

class BalanceDetailFragment : BaseFragment() {

    private var itemView: AccountItemView? = null

    private var account: AccountModel? = null

    /**
     * A null type falls back to the individual label, the same as PERSONAL. requireContext throws
     * if the fragment is not attached.
     */
    private fun getTypeTitle(type: AccountModel.Type?): String {
        val resId =
            when (type) {
                AccountModel.Type.BUSINESS -> R.string.activity_balance_item_client_type_entity
                AccountModel.Type.PERSONAL -> R.string.activity_balance_item_client_type_individual
                AccountModel.Type.BONUS -> R.string.balance_detail_bonus_item
                AccountModel.Type.FAMILY -> R.string.nav_item_favorites_family_msg
                null -> R.string.activity_balance_item_client_type_individual
            }
        return requireContext().getString(resId)
    }

    private fun updateViews() {
        // Returns early until onViewCreated has found the item view.
        val itemView = itemView ?: return

        itemView.titleTextView?.text = getTypeTitle(account?.accountType)
        itemView.subtitleTextView?.text = account?.name
        // With no account the icon is left as the layout sets it.
        account?.let {
            @DrawableRes val iconRes =
                when (it.accountType) {
                    AccountModel.Type.BUSINESS -> R.drawable.ic_acc_business
                    AccountModel.Type.PERSONAL -> R.drawable.ic_acc_personal
                    AccountModel.Type.BONUS -> R.drawable.ic_bonus
                    AccountModel.Type.FAMILY -> R.drawable.ic_acc_family
                }
            itemView.iconImageView?.setImageDrawable(BitmapUtils.createAccentDrawable(context, iconRes))
        }
        // The value is formatted with the shared float format from PaymentManager. When
        // showBalance is false or the account is null, the text is set to null and the field is
        // blank.
        itemView.valueTextView?.text =
            if (account?.showBalance == true) {
                String.format(PaymentManager.getInstance().floatFormat, account?.value)
            } else {
                null
            }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.layout_balance_detail_pager_fragment, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        itemView = view.findViewById<AccountItemView>(R.id.item)
        updateViews()
    }

    companion object {

        /**
         * The account is only kept in a field; it is not put into the fragment's arguments.
         */
        fun newInstance(account: AccountModel): BalanceDetailFragment {
            val fragment = BalanceDetailFragment()
            fragment.account = account
            return fragment
        }
    }
}
