/*
 * Supplies the crew list tabs of a pager whose page count and titles are fixed at construction.
 * Each position gets one CrewListFragment, created once and then cached. Its kind is chosen by
 * getFragmentType from the tab settings in SettingsStore. The cached fragments can later be
 * reloaded, have their photo caches cleared, or be asked for a row height.
 */
package app.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.view.fragments.CrewListFragment;
import com.zenrenix.taxophone.view.view.select_crew.SelectCrewPagerView;

import java.util.Collection;
import java.util.HashMap;

import app.crews.SettingsStore;

public class CrewPagerAdapter2 extends FragmentStatePagerAdapter {
  //region Attributes
  private final HashMap fragments = new HashMap<>();

  /**
   * Must hold at least count entries, since getPageTitle indexes it directly.
   */
  private final String[] titles;
  private final CrewListFragment.CrewListListener listener;
  private final int count;
  //endregion

  public CrewPagerAdapter2(final FragmentManager fragmentManager,
                           final String[] titles,
                           final CrewListFragment.CrewListListener listener,
                           final int count) {
    super(fragmentManager, 1);

    this.count = count;
    this.listener = listener;
    this.titles = titles;
  }

  @Override
  public int getCount() {
    return count;
  }

  @Override
  public CharSequence getPageTitle(final int position) {
    return titles[position];
  }

  @Override
  public Fragment getItem(final int position) {
    CrewListFragment fragment = (CrewListFragment) fragments.get(position);
    if (fragment == null) {
      // Settings are read only when the fragment is first created, so a later settings change does
      // not alter a cached page.
      final SelectCrewPagerView.FragmentType type = getFragmentType(position);
      fragment = CrewListFragment.newInstance(type, listener);

      fragments.put(position, fragment);
    }

    return fragment;
  }

  public SelectCrewPagerView.FragmentType getFragmentType(final int position) {
    SelectCrewPagerView.FragmentType type = SelectCrewPagerView.FragmentType.NEAREST;

    boolean featuredFragmentExists;
    boolean favoriteFragmentExists;

    featuredFragmentExists = SettingsStore.getInstance().isMostRatedTabEnabled();
    favoriteFragmentExists = SettingsStore.getInstance().isFavoritesEnabled();

    // Position 2 gives FAVORITE, and every position other than 1 and 2 gives NEAREST. For position
    // 1, with the most-rated tab off and favorites on, the result is FAVORITE; with both off, it
    // stays NEAREST.
    switch (position) {
      case 0:
        type = SelectCrewPagerView.FragmentType.NEAREST;
        break;
      case 1:
        // The second tab shows featured crews when available, otherwise favorites
        if ((featuredFragmentExists && favoriteFragmentExists) || featuredFragmentExists) {
          type = SelectCrewPagerView.FragmentType.FEATURED;
        } else if (favoriteFragmentExists) {
          type = SelectCrewPagerView.FragmentType.FAVORITE;
        }
        break;
      case 2:
        type = SelectCrewPagerView.FragmentType.FAVORITE;
        break;
    }

    return type;
  }

  /**
   * Returns the first non-zero item height among cached fragments in map order, or 0 when none has
   * one.
   */
  public int getItemHeight() {
    if (fragments.isEmpty()) {
      return 0;
    }

    Collection<CrewListFragment> crewListFragments = fragments.values();

    if (crewListFragments.isEmpty()) {
      return 0;
    }

    for (CrewListFragment f : crewListFragments) {
      if (f == null) {
        continue;
      }

      if (f.getItemHeight() != 0) {
        return f.getItemHeight();
      }
    }

    return 0;
  }

  public void refreshFragments() {
    if (fragments.isEmpty()) {
      return;
    }

    Collection<CrewListFragment> crewListFragments = fragments.values();

    if (crewListFragments.isEmpty()) {
      return;
    }

    for (CrewListFragment f : crewListFragments) {
      if (f == null) {
        continue;
      }

      // Reloads every cached page, in no set order.
      f.reloadView();
    }
  }

  public void updateFragments() {
    if (fragments.isEmpty()) {
      return;
    }

    Collection<CrewListFragment> crewListFragments = fragments.values();

    if (crewListFragments.isEmpty()) {
      return;
    }

    for (CrewListFragment f : crewListFragments) {
      if (f == null) {
        continue;
      }

      // Only the photo caches are cleared; the pages are not reloaded here.
      f.clearPhotoCache();
    }
  }
}
