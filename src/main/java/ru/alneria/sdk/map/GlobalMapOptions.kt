package ru.alneria.sdk.map

/**
 * Description of global map options.
 *
 * @property graphicsApi Graphics API.
 */
@Suppress("CanSealedSubClassBeObject", "unused")
data class GlobalMapOptions(
        val graphicsApi: GraphicsApi = GraphicsApi.OPEN_GL,
) {
    /**
     * Empty companion object lets extension functions be attached to the type.
     */
    companion object
}
