/*
 * Wraps AuthPresenterImpl.sendAuthFinishRequest, bound to the presenter given as p, as a
 * one-argument function value.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.FunctionReferenceImpl

internal class AuthFinishRequestRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "sendAuthFinishRequest", "sendAuthFinishRequest(Ljava/lang/String;)V",0) {
	/**
	 * Throws ClassCastException unless p1 is a String. The result is always Unit.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).sendAuthFinishRequest(p1 as String)
		return Unit
	}
}
