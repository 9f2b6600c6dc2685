/*
 * Supplies a ViewPager with one balance-detail fragment per account in the accounts list, and only
 * the visible page is resumed.
 */
package app.balance

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import balancedetail.BalanceDetailFragment
import com.zenrenix.taxophone.ui.balance_detail.models.AccountModel

class AccountPagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
    /**
     * The pager reads this list for its page count, so replacing it needs notifyDataSetChanged
     * before new pages show.
     */
    var accounts: ArrayList<AccountModel> = ArrayList()

    override fun getCount() = accounts.count()

    override fun getItem(position: Int): Fragment {
        val account = accounts[position]
        return BalanceDetailFragment.newInstance(account)
    }
}
