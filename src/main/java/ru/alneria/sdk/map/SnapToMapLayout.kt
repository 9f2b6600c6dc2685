/*
 * Positions child views over a map so that each one stays pinned to a geographic point. On attach
 * it finds the enclosing MapView, waits for the map, keeps its camera and subscribes to camera
 * position changes; each change flags every child for repositioning and requests layout. During
 * layout, each visible child's position is projected to screen coordinates, and the child is moved
 * by translation with its anchor and pixel offsets applied. Detaching drops the camera and closes
 * both the camera and the subscription.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import ru.alneria.sdk.geometry.GeoPointWithElevation

public class SnapToMapLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : ViewGroup(context, attrs, defStyleAttr) {
    /**
     * Null until the map is ready and again after detach; onLayout does nothing while it is null.
     */
    private var camera: Camera? = null
    /**
     * Holds the camera and its position subscription, which are closed and cleared together on
     * detach.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    /**
     * When true, the next onLayout repositions every child, not only the ones that requested
     * layout; camera moves set it and the end of onLayout clears it.
     */
    internal var needUpdateAllChildren = true

    /**
     * Per-child geographic position, an anchor given as a fraction of the child's size, and an
     * extra pixel offset.
     */
    public class LayoutParams : ViewGroup.LayoutParams {
        public var position: GeoPointWithElevation = GeoPointWithElevation(0.0, 0.0)
        public var anchor: Anchor = Anchor()
        public var offsetX: Float = 0.0f
        public var offsetY: Float = 0.0f

        public constructor(
            c: Context,
            attrs: android.util.AttributeSet
        ) : super(c, attrs)

        public constructor(
            width: Int,
            height: Int,
            position: GeoPointWithElevation,
            anchor: Anchor = Anchor(),
            offsetX: Float = 0.0f,
            offsetY: Float = 0.0f,
        ) : super(width, height) {
            this.position = position
            this.anchor = anchor
            this.offsetX = offsetX
            this.offsetY = offsetY
        }

        public constructor(source: android.view.ViewGroup.LayoutParams) : super(source) {
            // When copying from a plain ViewGroup.LayoutParams, the size is kept but the position
            // falls back to (0, 0), with the default anchor and zero offsets.
            val layoutParams = source as? LayoutParams
            this.position = layoutParams?.position ?: GeoPointWithElevation(0.0, 0.0)
            this.anchor = layoutParams?.anchor ?: Anchor()
            this.offsetX = layoutParams?.offsetX ?: 0.0f
            this.offsetY = layoutParams?.offsetY ?: 0.0f
        }
    }

    override fun generateLayoutParams(attrs: AttributeSet?): ViewGroup.LayoutParams? {
        return attrs?.let { SnapToMapLayout.LayoutParams(context, it) }
    }

    override fun generateLayoutParams(params: ViewGroup.LayoutParams?): ViewGroup.LayoutParams? {
        return params?.let {
            SnapToMapLayout.LayoutParams(params)
        }
    }

    /**
     * ViewGroup converts params of any other type through generateLayoutParams(params), which lets
     * the cast in onLayout succeed.
     */
    override fun checkLayoutParams(params: ViewGroup.LayoutParams?): Boolean {
        return params is SnapToMapLayout.LayoutParams
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (isInEditMode) {
            return
        }

        // Throws when no enclosing MapView is found.
        val mapView = findMapView(this)
            ?: throw RuntimeException("SnapToMapLayout should be placed inside MapView")
        // The callback can arrive after detach, and this check stops it from keeping a camera and
        // subscription that onDetachedFromWindow would never close.
        mapView.getMapAsync { map ->
            if (!isAttachedToWindow) return@getMapAsync

            this.camera = map.camera

            val camera = this.camera!!

            closeables += camera
            closeables += camera.positionChannel.connect { _ ->
                needUpdateAllChildren = true
                requestLayout()
            }
        }
    }

    override fun onDetachedFromWindow() {
        camera = null
        closeables.forEach { it.close() }
        closeables.clear()
        super.onDetachedFromWindow()
    }

    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val camera = this.camera ?: return

        camera.projection.use { projection ->
            for (i in 0 until childCount) {
                val child = getChildAt(i)
                if (child.visibility == GONE)
                    continue

                // A child that requested layout is measured without size limits and placed at the
                // origin, so its screen position comes only from translation.
                if (child.isLayoutRequested) {
                    val measureSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    child.measure(measureSpec, measureSpec)
                    child.layout(0, 0, child.measuredWidth, child.measuredHeight)
                } else if (!needUpdateAllChildren)
                    continue

                val snapToMapParams = child.layoutParams as SnapToMapLayout.LayoutParams

                // Null means the point cannot be projected onto the screen.
                val canvasPoint = projection.mapToScreen(snapToMapParams.position)
                if (canvasPoint == null) {
                    // Point is not on screen: move the child far outside the visible area.
                    child.translationX = 1_000_000f
                    child.translationY = 1_000_000f
                } else {
                    // Example: a 100×40 child with anchor (0.5, 1.0) and zero offsets gets (-50,
                    // -40), which puts its bottom center on the projected point.
                    val layoutOffsetX = -child.width * snapToMapParams.anchor.x + snapToMapParams.offsetX
                    val layoutOffsetY = -child.height * snapToMapParams.anchor.y + snapToMapParams.offsetY
                    child.translationX = canvasPoint.x + layoutOffsetX
                    child.translationY = canvasPoint.y + layoutOffsetY
                }
            }
        }

        // The early return when there is no camera leaves this flag set.
        needUpdateAllChildren = false
    }
}
