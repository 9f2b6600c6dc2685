/*
 * Logs each throwable it receives as a handled exception, using the injected AppLogger.
 */
package com.zenrenix.taxophone.view.view.map.maps

import app.log.AppLogger

internal class HandledExceptionLogger(private val logger: AppLogger) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        logger.logHandledException(throwable)
    }
}
