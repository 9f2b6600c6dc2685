/*
 * Shows a marker image over the map at the position a road-event card model reports, drawn with
 * the picture for the model's current event type. The constructor inflates the layout and hides
 * the image. attachToModel subscribes to two model channels, one for the picture and one for the
 * position, and adds each subscription to the inherited closeables list. The image stays invisible
 * until the first position arrives and becomes invisible again after detachFromModel.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import ru.alneria.sdk.R
import ru.alneria.sdk.platform.DirectUiThreadExecutor

class AddRoadEventMarker : AddRoadEventControl {
    private val imageView: ImageView

    constructor(context: Context) : this(context, null, 0)
    constructor(context: Context, set: AttributeSet?) : this(context, set, 0)
    constructor(context: Context, set: AttributeSet?, i: Int) : super(context, set, i) {
        inflate(context, R.layout.dgis_add_road_event_marker, this)
        imageView = findViewById<ImageView>(R.id.dgisAddRoadEventMarker).apply {
            // INVISIBLE rather than GONE keeps the image in layout, so its width and height are
            // measured before the first position comes in.
            visibility = View.INVISIBLE
        }
    }

    override fun attachToModel(model: AddRoadEventCardModel) {
        closeables.add(model.eventTypeChannel.connect(DirectUiThreadExecutor) {
            imageView.setImageResource(it.toMarkerImage())
        })

        // Places the view so the point sits at the image's bottom centre: with a point at (200,
        // 300) and a 40x60 image, translation becomes (180, 240).
        closeables.add(model.markerPositionChannel.connect {
            this.translationX = it.x - imageView.width * 0.5f
            this.translationY = it.y - imageView.height
            imageView.visibility = View.VISIBLE
        })
    }

    override fun detachFromModel() {
        super.detachFromModel()
        imageView.visibility = View.INVISIBLE
    }
}
