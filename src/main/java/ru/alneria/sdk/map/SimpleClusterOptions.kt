package ru.alneria.sdk.map

/**
 * Параметры отображения кластера на карте.
 * @property [icon] Иконка кластера
 * @property [iconMapDirection] Ориентация иконки на карте
 * @property [anchor] Точка привязки иконки и текста кластера на карте
 * @property [text] Метка, которая отображается над иконкой
 * @property [textStyle] Стиль текста метки
 * @property [iconOpacity] Непрозрачность иконки
 * @property [iconWidth] Ширина, до которой нужно скалировать изображение.
 *      Если не задана, то иконка отображается исходя из плотности экрана устройства.
 * @property [userData] Опциональные пользовательские данные, ассоциированные с кластером
 * @property [zIndex] Z-индекс относительно других [объектов карты][MapObject]
 * @property [animatedAppearance] Включает анимацию появления
 * @property [iconAnimationMode] Режим анимации иконки
 */
data class SimpleClusterOptions(
    val icon: Image?,
    val iconMapDirection: MapDirection? = null,
    val anchor: Anchor = Anchor(0.5f, 0.5f),
    val text: String? = null,
    val textStyle: TextStyle? = null,
    val iconOpacity: Opacity = Opacity(1f),
    val iconWidth: LogicalPixel = LogicalPixel(0f),
    val userData: Any? = null,
    val zIndex: ZIndex = ZIndex(0),
    val animatedAppearance: Boolean = true,
    val iconAnimationMode: AnimationMode = AnimationMode.NORMAL,
) {
    /**
     * icon is the only parameter without a default, so it must always be given, though null is
     * allowed. The other defaults are a centered anchor (0.5, 0.5), full opacity, zIndex 0 and
     * appearance animation on.
     */
    companion object {}
}
