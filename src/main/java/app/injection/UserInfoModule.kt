package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.user_info.UserInfoPresenter

/**
 * Builds the user info screen's presenter and view, each bound to the Context given here.
 */
class UserInfoModule(private val context: Context) {

    /**
     * Returns a new presenter on every call.
     */
    fun createUserInfoPresenter(): com.zenrenix.taxophone.ui.user_info.UserInfoView = UserInfoPresenter(context)

    /**
     * Returns a new view on every call.
     */
    fun createUserInfoView(): app.ui.bind.TopBarListener = app.ui.bind.UserInfoView(context)
}
