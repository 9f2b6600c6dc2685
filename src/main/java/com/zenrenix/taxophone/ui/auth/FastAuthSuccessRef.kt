/*
 * Wraps AuthPresenterImpl.onFastAuthSuccess, bound to the presenter p, as a one-argument function
 * for success callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class FastAuthSuccessRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onFastAuthSuccess", "onFastAuthSuccess(Ljava/util/List;)V",0) {
	/**
	 * p1 must be a List.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onFastAuthSuccess(p1 as List<*>)
		return Unit
	}
}
