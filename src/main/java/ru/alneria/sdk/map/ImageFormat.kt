package ru.alneria.sdk.map

/**
 * Enumeration of image formats which may be used.
 */
@Suppress("unused")
enum class ImageFormat(val value: Int) {
    PNG(0),
    SVG(1),
    RGBA_8888(2),
    /**
     * Each number is the code sent to native code for that format.
     */
    LOTTIE_JSON(3);

    companion object
}
