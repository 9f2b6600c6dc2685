/*
 * Supplies one AvailableCrewFragment per crew for a state-saving view pager. Each fragment is
 * built from the list given to setCrews and the shared CompositeDisposable. Every fragment built
 * is also kept in a map by crew id, so refreshFragments can call onCrewClick on each, and
 * resetFragments does that before forgetting them all.
 */
package app.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.crews_provider.models.CrewInfo;
import com.zenrenix.taxophone.view.fragments.AvailableCrewFragment;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import io.reactivex.disposables.CompositeDisposable;

public class AvailableCrewPagerAdapter extends FragmentStatePagerAdapter {
  //region Attributes
  private final HashMap fragmentMap = new HashMap<>();
  private List<CrewInfo> crews;
  private final CompositeDisposable listener;
  //endregion

  public AvailableCrewPagerAdapter(final FragmentManager fragmentManager, final CompositeDisposable listener) {
    super(fragmentManager, 1);
    this.listener = listener;
  }

  @Override
  public int getCount() {
    // Zero until setCrews supplies a list.
    return crews != null ? crews.size() : 0;
  }

  @Override
  public Fragment getItem(int position) {
    final CrewInfo crewInfo = crews.get(position);

    final AvailableCrewFragment fragment = AvailableCrewFragment.newInstance(crewInfo, listener);
    fragmentMap.put(crewInfo.getId(), fragment);

    return fragment;
  }

  public void resetFragments() {
    // Fragments are refreshed before the map is cleared, because clearing first would leave
    // nothing to refresh.
    refreshFragments();
    fragmentMap.clear();
  }

  public void refreshFragments() {
    if (fragmentMap.isEmpty()) {
      return;
    }

    final Collection<AvailableCrewFragment> fragments = fragmentMap.values();

    if (fragments.isEmpty()) {
      return;
    }

    for (final AvailableCrewFragment f : fragments) {
      if (f == null) {
        continue;
      }

      f.onCrewClick();
    }
  }

  public void setCrews(final List crews) {
    this.crews = crews;
  }
}
