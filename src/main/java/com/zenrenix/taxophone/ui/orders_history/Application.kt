/*
 * Both members look up TaxophoneApplication.instance() on every call instead of keeping it, and
 * the toast uses that application context.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.content.res.Resources
import android.widget.Toast

import com.zenrenix.taxophone.TaxophoneApplication

/**
 * The running application as the orders history code reaches it: its resources and long toasts.
 */
object Application {

    val resources: Resources
        get() = TaxophoneApplication.instance().resources

    fun toastLong(text: String) {
        Toast.makeText(TaxophoneApplication.instance(), text, Toast.LENGTH_LONG).show()
    }
}
