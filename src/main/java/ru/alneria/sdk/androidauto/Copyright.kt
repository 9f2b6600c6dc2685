package ru.alneria.sdk.androidauto

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Point
import android.util.Size
import android.view.Gravity
import android.view.View
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import ru.alneria.sdk.map.ProductType

internal class Copyright(private val context: Context) {

    /**
     * Layout direction is read once at construction and decides how START and END gravity resolve.
     */
    private val isLtrLayout = context.resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_LTR
    private val baseScreenSize: Size = Size(800, 400)
    /**
     * On the 800x400 base screen the logo is 45x24 pixels, and on other screens each side scales
     * by its matching ratio.
     */
    private val copyrightBaseSize = Size(45, 24)

    private val _copyrightBitmap = MutableStateFlow<Bitmap?>(null)
    val copyrightBitmap: StateFlow<Bitmap?> = _copyrightBitmap.asStateFlow()

    private val _rendererPosition = MutableStateFlow(Point(0, 0))
    val rendererPosition: StateFlow<Point> = _rendererPosition.asStateFlow()

    /**
     * Screen width and height
     */
    private var screenSize: Size = Size(0, 0)

    /**
     * Non-negative value, pixels
     */
    private var position: CopyrightPosition = CopyrightPosition(
        Gravity.BOTTOM or Gravity.END,
        CopyrightMargins(left = 0, top = 0, right = 20, bottom = 20)
    )

    /**
     * The last built bitmap is kept while the logo is hidden, so turning visibility on publishes
     * it without a rebuild.
     */
    private var bitmap: Bitmap? = null

    var visible = false
        set(value) {
            if (value == field) {
                return
            }
            field = value
            if (field) {
                _copyrightBitmap.value = bitmap
            } else {
                _copyrightBitmap.value = null
            }
        }

    var productType: ProductType = ProductType.DGIS
        set(value) {
            if (value == field) {
                return
            }
            field = value
            updateCopyrightPositionAndBitmap()
        }

    /**
     * Logo size depends only on the screen size, so a position change keeps the current bitmap.
     */
    private fun updateCopyrightPosition() {
        val copyrightSize = calculateCopyrightSize(screenSize, baseScreenSize, copyrightBaseSize)
        _rendererPosition.value = calculateCopyrightPosition(screenSize, copyrightSize, position.gravity, position.margins, isLtrLayout)
    }

    private fun updateCopyrightPositionAndBitmap() {
        val copyrightSize = calculateCopyrightSize(screenSize, baseScreenSize, copyrightBaseSize)
        // A zero width or height, as with the initial 0x0 screen, leaves no bitmap. With the
        // default BOTTOM|END position on an 800x400 LTR screen, the point is (735, 20).
        bitmap = if (copyrightSize.width > 0 && copyrightSize.height > 0) {
            createCopyrightBitmap(copyrightSize, productType, context)
        } else {
            null
        }
        _rendererPosition.value = calculateCopyrightPosition(screenSize, copyrightSize, position.gravity, position.margins, isLtrLayout)
        if (visible) {
            _copyrightBitmap.value = bitmap
        }
    }

    fun getPosition(): CopyrightPosition {
        return position
    }

    fun setPosition(value: CopyrightPosition) {
        if (value == this.position) {
            return
        }
        require(value.margins.left >= 0 && value.margins.top >= 0 &&
                value.margins.right >= 0 && value.margins.bottom >= 0) {
            "Invalid copyright margins ${value.margins}"
        }
        this.position = value
        updateCopyrightPosition()
    }

    fun getScreenSize(): Size {
        return screenSize
    }

    fun setScreenSize(value: Size) {
        if (value == this.screenSize) {
            return
        }
        require(value.width >= 0 && value.height >= 0) { "Invalid screen size $value" }
        this.screenSize = value
        updateCopyrightPositionAndBitmap()
    }
}
