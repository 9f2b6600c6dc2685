/*
 * Wraps AppLogger.logHandledException, bound to the logger given as p, as a one-argument function
 * for error callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import app.log.AppLogger
import kotlin.jvm.internal.FunctionReferenceImpl

internal class ExceptionLoggerRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AppLogger::class.java, "logHandledException", "logHandledException(Ljava/lang/Throwable;)V",0) {
	/**
	 * p1 must be a Throwable, and the result is always Unit.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AppLogger).logHandledException(p1 as Throwable)
		return Unit
	}
}
