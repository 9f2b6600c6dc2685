package ru.alneria.sdk.map

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.drawable.BitmapDrawable
import android.util.Size
import android.util.TypedValue
import ru.alneria.sdk.Context
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.globalApplicationContext
import java.io.ByteArrayOutputStream

/**
 * Creates [Image] by drawing on a canvas of [size].
 * @param context A scope which controls image lifetime.
 * @param size Image size.
 * @param block Draws the image content on the canvas.
 * @return [Image] as a result of canvas loading.
 */
public fun imageFromCanvas(context: Context, size: Size, block: (Canvas) -> Unit): Image {
    // The bitmap is created and drawn lazily inside the loader, so block runs each time the image
    // is loaded rather than at this call.
    return imageFromBitmap(context) {
        Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888).also { bitmap ->
            Canvas(bitmap).let(block)
        }
    }
}

/**
 * Loads an image of Lottie JSON format.
 * @param context A scope which controls image lifetime.
 * @param loader Blocks until data is available.
 * @return [Image] as a result of lottie JSON loading.
 */
public fun imageFromLottieJSON(context: Context, loader: () -> ByteArray): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return ImageData(
                size = ScreenSize(),
                format = ImageFormat.LOTTIE_JSON,
                data = loader.invoke()
            )
        }
    })
}

/**
 * Loads an image of SVG format.
 * @param context A scope which controls image lifetime.
 * @param loader Blocks until data is available.
 * @return [Image] as a result of svg loading.
 */
public fun imageFromSvg(context: Context, loader: () -> ByteArray): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return ImageData(
                size = ScreenSize(),
                format = ImageFormat.SVG,
                data = loader.invoke()
            )
        }
    })
}


/**
 * Loads image from a bitmap.
 */
public fun imageFromBitmap(context: Context, bitmap: Bitmap): Image {
    // The same bitmap instance is encoded on each load, so changes to it before loading affect the
    // result.
    return imageFromBitmap(context) { bitmap }
}

/**
 * Loads image from a bitmap.
 * The bitmap is encoded as PNG image format.
 * @param context A scope which controls image lifetime.
 * @param loader Blocks until data is available.
 * @return [Image] as a result of bitmap loading.
 */
public fun imageFromBitmap(context: Context, loader: () -> Bitmap): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return loader.invoke().toImageData()
        }
    })
}

/**
 * Loads an image of Lottie JSON format.
 * @param context A scope which controls image lifetime.
 * @param data JSON image data.
 * @return [Image] as a result of lottie JSON loading.
 */
public fun imageFromLottieJSON(context: Context, data: ByteArray): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return ImageData(
                size = ScreenSize(),
                format = ImageFormat.LOTTIE_JSON,
                data = data
            )
        }
    })
}

/**
 * Loads an image of SVG format.
 * @param context A scope which controls image lifetime.
 * @param data SVG image data.
 * @return [Image] as a result of svg loading.
 */
public fun imageFromSvg(context: Context, data: ByteArray): Image {
    return createImage(context, object : ImageLoader {
        override fun load(): ImageData {
            return ImageData(
                size = ScreenSize(),
                format = ImageFormat.SVG,
                data = data
            )
        }
    })
}

/**
 * Loads an image from assets resources.
 * Supports images that have .json(lottie image) or .svg(svg image) extension or
 * any other extension that can be decoded by [BitmapFactory].
 * In this case, loads image as PNG image format.
 * @param context A scope which controls image lifetime.
 * @param assetName Full path of asset.
 * @param size Optional image size.
 * @return [Image] as a result of asset loading.
 */
public fun imageFromAsset(context: Context, assetName: String, size: Size? = null): Image {
    // Extension check is case-sensitive and takes text after the last dot; a name without a dot
    // yields "" and goes to bitmap decoding.
    return when (assetName.substringAfterLast('.', "")) {
        "svg" -> imageFromSvg(context) {
            loadFromAsset(assetName)
        }
        "json" -> imageFromLottieJSON(context) {
            loadFromAsset(assetName)
        }
        else -> imageFromBitmap(context) {
            loadBitmapFromAsset(assetName, size)
        }
    }
}

/**
 * Loads an image from application resources.
 * Supports images that have .json(lottie image) or .svg(svg image) extension or
 * any other extension that can be decoded by [BitmapFactory].
 * In this case, loads image as PNG image format.
 * @param context A scope which controls image lifetime.
 * @param resourceId Resource id.
 * @param size Optional image size.
 * @return [Image] as a result of resource loading.
 */
public fun imageFromResource(context: Context, resourceId: Int, size: Size? = null): Image {
    val value = TypedValue()

    globalApplicationContext
        .resources
        .getValue(resourceId, value, true)

    // The resolved resource path is used only to pick the format by extension; an unmatched or
    // null path falls through to bitmap decoding.
    value.string
        ?.takeLast(4)
        ?.takeIf { it == ".svg" }
        ?.let {
            return imageFromSvg(context) {
                globalApplicationContext
                    .resources
                    .openRawResource(resourceId)
                    .readBytes()
            }
        }

    value.string
        ?.takeLast(5)
        ?.takeIf { it == ".json" }
        ?.let {
            return imageFromLottieJSON(context) {
                globalApplicationContext
                    .resources
                    .openRawResource(resourceId)
                    .readBytes()
            }
        }

    return imageFromBitmap(context) {
        loadBitmapFromResource(resourceId, size)
    }
}

private fun loadFromAsset(assetName: String): ByteArray {
    // use closes the asset stream even when reading fails.
    return globalApplicationContext.assets.open(assetName).use { stream ->
        stream.readBytes()
    }
}

private fun loadBitmapFromAsset(assetName: String, size: Size?): Bitmap {
    return globalApplicationContext.assets.open(assetName).use { stream ->
        BitmapFactory.decodeStream(stream)?.let {
            it.scale(size)
        } ?: throw RuntimeException("Failed to load bitmap asset: '${assetName}'")
    }
}

private fun loadBitmapFromResource(resourceId: Int, size: Size?): Bitmap {
    val drawable = globalApplicationContext
        .getDrawable(resourceId)
        ?: throw RuntimeException("Failed to load bitmap resource: '${resourceId}'")

    if (drawable is BitmapDrawable) {
        // Bitmap drawables reuse their bitmap directly and are only rescaled when a size is given
        // and differs.
        return drawable.bitmap.scale(size)
    }

    // Drawing sets bounds on the drawable, so it is mutated first to avoid changing state shared
    // with other users of the same resource.
    drawable.mutate()

    // Without a size, intrinsic dimensions are used; drawables without intrinsic size report -1,
    // which createBitmap rejects.
    return Bitmap.createBitmap(
        size?.width ?: drawable.intrinsicWidth,
        size?.height ?: drawable.intrinsicHeight,
        Bitmap.Config.ARGB_8888
    ).also { bitmap ->
        val canvas = Canvas(bitmap)
        // Bounds must match the canvas, otherwise the drawable draws at its old bounds and may
        // leave the bitmap empty or cropped.
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
    }
}

/**
 * Converts image data in [ImageFormat.RGBA_8888] format to a bitmap.
 * @receiver Image data.
 * @return Bitmap instance.
 * @throws IllegalArgumentException If image format is not [ImageFormat.RGBA_8888].
 */
public fun ImageData.toBitmap(): Bitmap {
    require(format == ImageFormat.RGBA_8888) { "image.format must be ImageFormat.RGBA_8888" }

    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)

    val data = data
    // Each pixel reads four bytes, so data must hold at least width * height * 4 bytes in R, G, B,
    // A order; a 2x2 image needs 16 bytes.
    val pixels = IntArray(size.height * size.width)

    var i = 0
    for (d in pixels.indices) {
        // toUByte keeps bytes above 127 positive; a plain toInt would sign-extend 0x80 to -128 and
        // corrupt the shifted channels.
        val r = data[i++].toUByte().toInt()
        val g = data[i++].toUByte().toInt()
        val b = data[i++].toUByte().toInt()
        val a = data[i++].toUByte().toInt()

        // Repacks RGBA bytes into the ARGB int layout that setPixels expects, e.g. bytes
        // 0x10,0x20,0x30,0xFF become 0xFF102030.
        pixels[d] = (a shl 24) or (r shl 16) or (g shl 8) or b
    }

    bitmap.setPixels(pixels, 0, size.width, 0, 0, size.width, size.height)

    return bitmap
}

/**
 * Scales bitmap to [size] if it is not null and if sizes don't match.
 * @receiver Bitmap.
 * @param size Image size.
 * @return Scaled bitmap or unchanged receiver.
 */
private fun Bitmap.scale(size: Size?): Bitmap {
    size ?: return this

    // Scaling happens only on a size mismatch; an equal size returns the same instance without
    // copying.
    if (width != size.width || height != size.height) {
        // The true flag enables bilinear filtering for smoother scaled output.
        return Bitmap.createScaledBitmap(this, size.width, size.height, true)
    }

    return this
}

private fun Bitmap.toImageData(): ImageData {
    val stream = ByteArrayOutputStream()

    // PNG is lossless, so the quality argument has no effect; the bitmap is re-encoded on every
    // load call.
    compress(Bitmap.CompressFormat.PNG, 100, stream)

    return ImageData(
        size = ScreenSize(
            width = width,
            height = height
        ),
        format = ImageFormat.PNG,
        data = stream.toByteArray()
    )
}
