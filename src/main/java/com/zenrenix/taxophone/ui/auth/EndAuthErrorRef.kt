/*
 * Wraps AuthPresenterImpl.onEndAuthError, bound to the presenter p, as a one-argument function for
 * error callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class EndAuthErrorRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onEndAuthError", "onEndAuthError(Ljava/lang/Throwable;)V",0) {
	/**
	 * p1 must be a Throwable.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onEndAuthError(p1 as Throwable)
		return Unit
	}
}
