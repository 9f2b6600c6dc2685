/*
 * Wraps AuthPresenterImpl.onUserDataLoadSuccess, bound to the presenter p, as a one-argument
 * function for success callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class UserDataLoadSuccessRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onUserDataLoadSuccess", "onUserDataLoadSuccess(Ljava/util/List;)V",0) {
	/**
	 * p1 must be a List.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onUserDataLoadSuccess(p1 as List<*>)
		return Unit
	}
}
