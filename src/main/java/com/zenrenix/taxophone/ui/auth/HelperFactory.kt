/*
 * No-argument factory that returns a new AuthTooFrequentDialog on every call.
 */
package com.zenrenix.taxophone.ui.auth

import app.dialog.AuthTooFrequentDialog
import kotlin.jvm.internal.Lambda

internal object HelperFactory : () -> AuthTooFrequentDialog, Lambda<AuthTooFrequentDialog>(0) {
	override fun invoke() : AuthTooFrequentDialog {
		return AuthTooFrequentDialog()
	}
}
