/*
 * Builds the auth screen's presenter and view from one stored Context; every call constructs a
 * fresh instance, so callers own and keep the result.
 */
package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.auth.AuthPresenterImpl
import com.zenrenix.taxophone.ui.auth.AuthScreen
import com.zenrenix.taxophone.ui.auth.AuthView
import com.zenrenix.taxophone.ui.auth.AuthView2

class AuthFactory(private val context: Context) {

    fun createAuthPresenter(): AuthScreen = AuthPresenterImpl(context)

    fun createAuthView(): AuthView2 = AuthView(context)
}
