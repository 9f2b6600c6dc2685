package com.zenrenix.taxophone.ui.auth

import kotlin.jvm.internal.Lambda

internal object ContentUriPatternFactory : () -> Regex, Lambda<Regex>(0) {
	override fun invoke() : Regex {
		return Regex("(?<!^)(content://\\D+\\d+/)")
	}
}
