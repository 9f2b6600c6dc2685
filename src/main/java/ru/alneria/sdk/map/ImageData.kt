package ru.alneria.sdk.map

import ru.alneria.sdk.ScreenSize

/**
 * Data for an image.
 *
 * @property size Size of the image in pixels.
 * @property format Format of the image.
 * @property data Data of the image.
 */
data class ImageData(
        val size: ScreenSize,
        val format: ImageFormat,
        val data: ByteArray,
) {
    companion object
}
