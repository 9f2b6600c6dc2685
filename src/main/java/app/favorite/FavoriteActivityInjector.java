/*
 * Static setters that write a FavoriteActivity's presenter and view fields; the presenter argument
 * has the ui.favorite FavoriteView type, not this package's.
 */
package app.favorite;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;

public abstract class FavoriteActivityInjector {

    public static void setAdapter(FavoriteActivity activity, com.zenrenix.taxophone.ui.favorite.FavoriteView presenter) {
        activity.presenter = presenter;
    }

    public static void setView(FavoriteActivity activity, FavoriteView view) {
        activity.view = view;
    }
}
