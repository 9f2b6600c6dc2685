/*
 * Builds the favorite addresses presenter and view from one stored Context, a new instance per
 * call; two types are named FavoriteView, so the presenter's return type is written fully
 * qualified.
 */
package app.injection

import android.content.Context
import app.favorite.FavoriteAddressView
import app.favorite.FavoriteView
import com.zenrenix.taxophone.ui.favorite.FavoriteAddressesPresenter

class FavoriteFactory(private val context: Context) {

    fun createFavoritePresenter(): com.zenrenix.taxophone.ui.favorite.FavoriteView = FavoriteAddressesPresenter(context)

    fun createFavoriteView(): FavoriteView = FavoriteAddressView(context)
}
