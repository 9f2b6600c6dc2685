/*
 * The tariffs screen shows either plain text whose links run a callback, or HTML. For HTML, the
 * caller passes in the WebView clients, so page events go back to the caller.
 */
package app.ui.tariffs

import android.webkit.WebChromeClient
import android.webkit.WebViewClient
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

/**
 * The tariffs screen (TariffsView): tariff text or page under the common top bar.
 */
interface TopBarHandler {
    fun setupTopBar(topBarView: TopBarView, callback: Callback?)

    /** Plain text whose links run [worker]. */
    fun showText(text: String?, worker: BaseActivity.VoidCallback)

    fun loadHtml(html: String, chrome: WebChromeClient, webViewClient: WebViewClient)
}
