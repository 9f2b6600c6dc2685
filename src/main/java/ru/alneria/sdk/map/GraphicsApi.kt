/*
 * Lists the graphics APIs, each with a numeric value.
 */
package ru.alneria.sdk.map

/**
 * Graphics APIs.
 */
@Suppress("unused")
enum class GraphicsApi(val value: Int) {
    OPEN_GL(0),
    VULKAN(1);

    companion object;
}
