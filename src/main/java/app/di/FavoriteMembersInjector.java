/*
 * Single-method contract for filling a FavoriteActivity's dependencies through injectMembers.
 */
package app.di;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public interface FavoriteMembersInjector {
  void injectMembers(FavoriteActivity instance);
}
