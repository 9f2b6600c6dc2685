/*
 * Wraps AuthPresenterImpl.onStartAuthError, bound to the presenter p, as a one-argument function
 * for error callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartAuthErrorRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onStartAuthError", "onStartAuthError(Ljava/lang/Throwable;)V",0) {
	/**
	 * p1 must be a Throwable.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onStartAuthError(p1 as Throwable)
		return Unit
	}
}
