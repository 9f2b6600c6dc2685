/*
 * Pages through orders in a ViewPager, one CrewInfoFragment per order, created from the order's id
 * and given the listener set at that moment. Each fragment getItem creates is also appended to a
 * list that callers read through getFragments and empty with clearFragments. setOrders must be
 * called before the pager asks for the count, because getCount reads the list directly.
 */
package app.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder;
import com.zenrenix.taxophone.view.fragments.CrewInfoFragment;
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView;

import java.util.ArrayList;
import java.util.List;

public class CrewPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter {
    private List<JaldaToOrder> orders;
    private final List<CrewInfoFragment> fragments = new ArrayList<>();
    private CrewInfoView.CrewInfoListener listener;

    public CrewPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return orders.size();
    }

    @Override
    public Fragment getItem(int position) {
        CrewInfoFragment fragment = CrewInfoFragment.newInstance(orders.get(position).getId());
        fragment.setListener(listener);
        // Appended on every getItem call, so a page the pager recreates adds another entry. A
        // later setListener does not reach fragments already created.
        fragments.add(fragment);
        return fragment;
    }

    public void clearFragments() {
        fragments.clear();
    }

    public List<CrewInfoFragment> getFragments() {
        return fragments;
    }

    public void setListener(CrewInfoView.CrewInfoListener listener) {
        this.listener = listener;
    }

    public void setOrders(List<JaldaToOrder> orders) {
        this.orders = orders;
    }
}
