/*
 * Forwards each handled throwable to AppLogger.logHandledException, usable wherever a throwable
 * callback is expected.
 */
package com.zenrenix.taxophone.view.view.select_crew

import app.log.AppLogger

internal class LogHandledExceptionFunction(private val appLogger: AppLogger) : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) {
        appLogger.logHandledException(throwable)
    }
}
