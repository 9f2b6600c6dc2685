/*
 * Wraps AuthPresenterImpl.onPermissionProcessFailure, bound to the presenter p, as a one-argument
 * function for error callbacks.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class PermissionFailureRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onPermissionProcessFailure", "onPermissionProcessFailure(Ljava/lang/Throwable;)V",0) {
	/**
	 * p1 must be a Throwable.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onPermissionProcessFailure(p1 as Throwable)
		return Unit
	}
}
