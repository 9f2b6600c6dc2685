package ru.alneria.sdk.map

/**
 * A 32-bit ARGB color value.
 *
 * @property argb Color packed as ARGB integer.
 */
data class Color(
  val argb: Int = 0xff000000.toInt()
) {
  companion object
}
