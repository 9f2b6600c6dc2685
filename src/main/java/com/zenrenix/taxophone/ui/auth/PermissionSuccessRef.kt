/*
 * Wraps AuthPresenterImpl.onPermissionProcessSuccess, bound to the presenter p, as a function that
 * takes an RxPermissions Permission result.
 */
package com.zenrenix.taxophone.ui.auth

import com.tbruyelle.rxpermissions2.Permission
import kotlin.jvm.internal.FunctionReferenceImpl

internal class PermissionSuccessRef(p : Any?) : (Any?) -> Any?, FunctionReferenceImpl(1, p, AuthPresenterImpl::class.java, "onPermissionProcessSuccess", "onPermissionProcessSuccess(Lcom/tbruyelle/rxpermissions2/Permission;)V",0) {
	/**
	 * p1 must be a Permission, or the cast throws ClassCastException.
	 */
	override fun invoke(p1 : Any?) : Any? {
		(receiver as AuthPresenterImpl).onPermissionProcessSuccess(p1 as Permission)
		return Unit
	}
}
