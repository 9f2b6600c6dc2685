/*
 * Builds a regex for a standalone four-digit number. In "code 1234 ok" it matches 1234, but in
 * "1234." it does not.
 */
package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.Lambda

internal object FourDigitCodePatternFactory : () -> Regex, Lambda<Regex>(0) {
	override fun invoke() : Regex {
		return Regex("(?<=\\s|^)\\d{4}(?=\\s|$)")
	}
}
