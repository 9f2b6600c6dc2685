package ru.alneria.sdk.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Point
import android.graphics.drawable.Drawable
import android.util.Size
import android.view.Gravity
import androidx.core.content.ContextCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.map.ProductType

internal fun calculateCopyrightPosition(
    screenSize: Size,
    copyrightSize: Size,
    gravity: Int,
    copyrightMargins: CopyrightMargins,
    isLtrLayout: Boolean
): Point {
    // Margins are clamped first so the logo can't be pushed past the opposite edge.
    val margins = correctCopyrightMargins(copyrightMargins, copyrightSize, screenSize)
    // x starts right-aligned. START in LTR, END in RTL, LEFT, and gravity with no horizontal flag
    // move it to the left margin; CENTER_HORIZONTAL centers it; RIGHT keeps the right alignment.
    var x = screenSize.width - copyrightSize.width - margins.right
    when {
        gravity and Gravity.START == Gravity.START -> {
            if (isLtrLayout) {
                x = margins.left
            }
        }
        gravity and Gravity.END == Gravity.END -> {
            if (!isLtrLayout) {
                x = margins.left
            }
        }
        gravity and Gravity.LEFT == Gravity.LEFT -> {
            x = margins.left
        }
        gravity and Gravity.RIGHT != Gravity.RIGHT -> {
            x = if (gravity and Gravity.CENTER_HORIZONTAL == Gravity.CENTER_HORIZONTAL) {
                (screenSize.width - copyrightSize.width) / 2
            } else {
                margins.left
            }
        }
    }
    // The vertical coordinate is measured from the bottom edge
    var y = screenSize.height - copyrightSize.height - margins.top
    // y starts top-aligned, counted from the bottom, so a 400-pixel screen with a 24-pixel logo
    // and a top margin of 10 gives 366 for TOP. BOTTOM, and gravity with no vertical flag, use the
    // bottom margin instead, and CENTER_VERTICAL centers the logo.
    when {
        gravity and Gravity.BOTTOM == Gravity.BOTTOM -> {
            y = margins.bottom
        }
        gravity and Gravity.TOP != Gravity.TOP -> {
            y = if (gravity and Gravity.CENTER_VERTICAL == Gravity.CENTER_VERTICAL) {
                (screenSize.height - copyrightSize.height) / 2
            } else {
                margins.bottom
            }
        }
    }
    return Point(x, y)
}

internal fun calculateCopyrightSize(screenSize: Size, baseScreenSize: Size, copyrightBaseSize: Size): Size {
    // Each side scales by its own ratio and is truncated, so a 1000x500 screen with the 800x400
    // base and a 45x24 logo gives 56x30.
    val widthKoef = screenSize.width.toFloat() / baseScreenSize.width
    val heightKoef = screenSize.height.toFloat() / baseScreenSize.height
    return Size((widthKoef * copyrightBaseSize.width).toInt(), (heightKoef * copyrightBaseSize.height).toInt())
}

internal fun convertVectorDrawableToBitmap(drawable: Drawable, size: Size): Bitmap {
    // A zero width or height makes createBitmap throw, so Copyright passes only non-zero sizes.
    val bitmap = Bitmap.createBitmap(size.width, size.height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(bitmap)
    drawable.setBounds(0, 0, canvas.width, canvas.height)
    drawable.draw(canvas)
    return bitmap
}

internal fun correctCopyrightMargins(margins: CopyrightMargins, copyrightSize: Size, screenSize: Size): CopyrightMargins {
    // Each margin is clamped between zero and the space the logo leaves on its axis, so a right
    // margin of 900 on an 800-wide screen with a 45-wide logo becomes 755.
    val maxMarginX = screenSize.width - copyrightSize.width
    val maxMarginY = screenSize.height - copyrightSize.height
    return CopyrightMargins(
        margins.left.coerceAtLeast(0).coerceAtMost(maxMarginX),
        margins.top.coerceAtLeast(0).coerceAtMost(maxMarginY),
        margins.right.coerceAtLeast(0).coerceAtMost(maxMarginX),
        margins.bottom.coerceAtLeast(0).coerceAtMost(maxMarginY)
    )
}

internal fun createCopyrightBitmap(copyrightSize: Size, productType: ProductType, context: Context): Bitmap {
    // The non-null assertion throws if the drawable resource can't be loaded.
    val drawable = ContextCompat.getDrawable(context, productType.getCopyrightDrawableRes())!!
    return convertVectorDrawableToBitmap(drawable, copyrightSize)
}

internal fun ProductType.getCopyrightDrawableRes(): Int {
    // There is no else branch, so each new ProductType value needs its own drawable here.
    return when (this) {
        ProductType.DGIS -> R.drawable.dgis_ic_2gis
        ProductType.URBI -> R.drawable.dgis_ic_urbi
    }
}
