/*
 * Builds and unpacks Color values through Android's packed ARGB helpers, so each channel is
 * expected in the range 0 to 255.
 */
package ru.alneria.sdk.map

fun Color(red: Int, green: Int, blue: Int, alpha: Int = 255): Color {
  return Color(android.graphics.Color.argb(alpha, red, green, blue))
}

val Color.alpha: Int get() = android.graphics.Color.alpha(argb)
val Color.red: Int get() = android.graphics.Color.red(argb)
val Color.blue: Int get() = android.graphics.Color.blue(argb)
val Color.green: Int get() = android.graphics.Color.green(argb)
