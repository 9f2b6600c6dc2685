package ru.alneria.sdk.map

/**
 * Тема карты: имя и цвет фона во время загрузки.
 */
public data class MapTheme(
    val name: String,
    val loadingBackground: Color
) {
    /**
     * Ready-made themes for light and dark modes; the name selects the style theme, and the colour
     * fills the view until the map is drawn.
     */
    public companion object {
        @JvmStatic
        public val defaultTheme: MapTheme = MapTheme(name = "day", loadingBackground = Color(245, 242, 224))
        @JvmStatic
        public val defaultDarkTheme: MapTheme = MapTheme(name = "night", loadingBackground = Color(28, 34, 43))
    }
}
