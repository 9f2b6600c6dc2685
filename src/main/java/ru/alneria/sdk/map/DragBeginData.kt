/*
 * Value pairing the screen point and rendered object where a drag begins.
 */
package ru.alneria.sdk.map

data class DragBeginData(
    val point: ScreenPoint,
    val item: RenderedObject,
) {
    companion object
}
