/*
 * A singleton callback that passes every throwable to the shared AppLogger instance as a handled
 * exception.
 */
package com.zenrenix.taxophone.view.view.map.maps

import app.log.AppLogger

internal object DefaultExceptionLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        AppLogger.getInstance().logHandledException(throwable)
    }
}
