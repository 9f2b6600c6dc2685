package ru.alneria.sdk

/**
 * Размер экрана
 * @param width Ширина в пикселях
 * @param height Высота в пикселях
 */
public data class ScreenSize(
    val width: Int = 0,
    val height: Int = 0,
) {
    /**
     * Empty companion lets extension functions be declared on ScreenSize itself.
     */
    public companion object {}
}
