/*
 * Title-cases a string's first character and keeps the rest; the object exposes this statically
 * for Java callers.
 */
package app.util

import java.util.Locale

object Capitalizer {

	@JvmStatic
	fun capitalize(value: String): String = value.capitalize()
}

fun String.capitalize(): String {
	return if (isNotEmpty()) {
		StringBuilder()
			.append(
				this[0].let {
					if (it.isLowerCase()) it.titlecase(Locale.getDefault()) else it.toString()
				},
			)
			.append(substring(1))
			.toString()
	} else {
		this
	}
}
