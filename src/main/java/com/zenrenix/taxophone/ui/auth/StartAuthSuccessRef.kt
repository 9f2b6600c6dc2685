/*
 * Wraps AuthPresenterImpl.onStartAuthSuccess, bound to the presenter p, as a one-argument function
 * for success callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class StartAuthSuccessRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onStartAuthSuccess", "onStartAuthSuccess(Z)V",0) {
	/**
	 * p1 must be a non-null Boolean.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onStartAuthSuccess(p1 as Boolean)
		return Unit
	}
}
