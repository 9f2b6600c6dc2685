/*
 * Pages through crew types, giving each a CrewGroupDetailInfoFragment built from the list passed
 * to setCrewTypes. Fragments are cached and found again by crew type id, so asking for the same
 * type twice returns the same instance.
 */
package app.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import app.widget.CrewTypePagerView;
import com.zenrenix.taxophone.provider.crew_types_provider.models.CrewType;
import com.zenrenix.taxophone.view.fragments.CrewGroupDetailInfoFragment;

import java.util.ArrayList;
import java.util.List;

public class CrewGroupPagerAdapter extends FragmentStatePagerAdapter {
  //region Attributes
  final private List<CrewGroupDetailInfoFragment> fragments = new ArrayList<>();
  private CrewTypePagerView.CrewGroupListener listener;
  private List<CrewType> crewTypes;
  //endregion

  public CrewGroupPagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager, 1);
  }

  @Override
  public Fragment getItem(int position) {
    CrewType crewType = crewTypes.get(position);

    CrewGroupDetailInfoFragment fragment = findFragment(crewType);
    if (fragment != null) {
      return fragment;
    }

    fragment = CrewGroupDetailInfoFragment.newInstance(crewType);
    // The listener is attached only when a fragment is made, so setListener must be called before
    // the pages are built or they will not receive it.
    fragment.setCrewGroupListener(listener);

    fragments.add(fragment);

    return fragment;
  }

  @Override
  public int getCount() {
    return crewTypes != null ? crewTypes.size() : 0;
  }

  /**
   * Stores the reference only; the pager learns of the new list when it is notified.
   */
  public void setCrewTypes(List crewTypes) {
    this.crewTypes = crewTypes;
  }

  private CrewGroupDetailInfoFragment findFragment(CrewType crewType) {
    if (crewType == null) {
      return null;
    }

    for (CrewGroupDetailInfoFragment fragment : fragments) {
      if (fragment == null || fragment.getCrewType() == null) {
        continue;
      }

      if (fragment.getCrewType().getCrewTypeId().equals(crewType.getCrewTypeId())) {
        return fragment;
      }
    }
    return null;
  }

  public void setListener(CrewTypePagerView.CrewGroupListener listener) {
    this.listener = listener;
  }
}
