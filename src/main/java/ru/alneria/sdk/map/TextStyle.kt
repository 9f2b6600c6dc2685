package ru.alneria.sdk.map

/**
 * Настройки стиля текста.
 *
 * @property fontSize Размер шрифта.
 * @property color Цвет шрифта.
 * @property strokeWidth Ширина обводки.
 * @property strokeColor Цвет обводки.
 * @property textPlacement Позиция текста.
 * @property textOffset Смещение текста.
 * @property fontName Имя шрифта, может отсутствовать.
 */
data class TextStyle(
    val fontSize: LogicalPixel = LogicalPixel(8F),
    val color: Color = Color(),
    val strokeWidth: LogicalPixel = LogicalPixel(0.35F),
    val strokeColor: Color = Color(-1),
    val textPlacement: TextPlacement = TextPlacement.BOTTOM_CENTER,
    val textOffset: LogicalPixel = LogicalPixel(0F),
    val fontName: String? = null
) {
    /**
     * The empty companion object lets other code declare extension members on TextStyle.Companion.
     */
    companion object
}
