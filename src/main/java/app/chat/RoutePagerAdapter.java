/*
 * Pages through routes, giving each a StopListFragment built with the route and the current
 * listener. Fragments are cached and reused when a route with the same id comes back. setRoutes
 * turns a null list into an empty one, which makes the count zero.
 */
package app.chat;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.zenrenix.taxophone.provider.routes_provider.models.Route;
import com.zenrenix.taxophone.view.fragments.StopListFragment;

import java.util.ArrayList;
import java.util.List;

public class RoutePagerAdapter extends FragmentStatePagerAdapter {
  //region Attributes
  private final List<StopListFragment> fragments = new ArrayList<>();
  private List<Route> routes;
  private StopListFragment.StopListListener listener;
  //endregion

  public RoutePagerAdapter(FragmentManager fragmentManager) {
    super(fragmentManager, 1);
  }

  public void setListener(StopListFragment.StopListListener listener) {
    this.listener = listener;
  }

  @Override
  public Fragment getItem(int position) {
    Route route = routes.get(position);

    StopListFragment fragment = findFragment(route);
    if (fragment != null) {
      return fragment;
    }

    // The listener is captured at creation, so setListener must be called before the pages are
    // built.
    fragment = StopListFragment.newInstance(route, listener);

    fragments.add(fragment);

    return fragment;
  }

  @Override
  public int getCount() {
    // Zero before setRoutes is first called.
    return routes != null ? routes.size() : 0;
  }

  public void setRoutes(List routes) {

    if (routes == null) {
      this.routes = new ArrayList<>();
    } else {
      this.routes = routes;
    }
  }

  private StopListFragment findFragment(Route route) {
    if (route == null) {
      return null;
    }

    for (StopListFragment fragment : fragments) {
      if (fragment == null || fragment.getRoute() == null) {
        continue;
      }

      if (fragment.getRoute().getId() == route.getId()) {
        return fragment;
      }
    }
    return null;
  }
}
