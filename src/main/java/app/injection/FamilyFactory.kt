/*
 * Builds the family screen's presenter and view from one stored Context, each call constructing a
 * new instance; the presenter is returned as FamilyView and the view as FamilyScreen.
 */
package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.family.FamilyPresenterImpl
import com.zenrenix.taxophone.ui.family.FamilyScreen
import com.zenrenix.taxophone.ui.family.FamilyView
import com.zenrenix.taxophone.ui.family.FamilyView2

class FamilyFactory(private val context: Context) {

    fun createFamilyPresenter(): FamilyView = FamilyPresenterImpl(context)

    fun createFamilyView(): FamilyScreen = FamilyView2(context)
}
