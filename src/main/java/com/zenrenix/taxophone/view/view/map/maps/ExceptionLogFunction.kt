/*
 * Callback that logs every throwable as handled through the AppLogger given to it, not the shared
 * instance.
 */
package com.zenrenix.taxophone.view.view.map.maps

import app.log.AppLogger

internal class ExceptionLogFunction(private val logger: AppLogger) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        logger.logHandledException(throwable)
    }
}
