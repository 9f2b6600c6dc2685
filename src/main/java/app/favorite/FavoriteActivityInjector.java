package app.favorite;

import com.zenrenix.taxophone.ui.favorite.FavoriteActivity;
import com.zenrenix.taxophone.ui.favorite.FavoriteAdapter;

/**
 * Assigns the activity's adapter and view fields from outside the activity.
 */
public abstract class FavoriteActivityInjector {

    public static void setAdapter(FavoriteActivity activity, FavoriteAdapter adapter) {
        activity.adapter = adapter;
    }

    public static void setView(FavoriteActivity activity, FavoriteView view) {
        activity.favoriteView = view;
    }
}
