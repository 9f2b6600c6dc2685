/*
 * Shows one road event. Assigning event rebinds the views only while the card is attached. Binding
 * builds a RoadEventCardModel, fills the text views, connects the photo, action and removal
 * channels, and adds one button per action. The model and connections are kept in closeables and
 * closed on rebinding or detach. The photo view's laid-out size is sent back to the model through
 * photoSize.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.MutableStatefulChannelKt.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.platform.DirectUiThreadExecutor
import ru.alneria.sdk.ui.setTextAndVisibility

/**
 * View для отображения информации о [RoadEvent].
 *
 * Отображает название, описание, полосы, расписание, время создания и автора, фотографию
 * и кнопки действий.
 */
public class RoadEventCard @JvmOverloads public constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {
    /**
     * Событие для отображения.
     */
    public var event: RoadEvent? = null
        set(value) {
            // The equality check skips rebuilding when the same event is assigned again. While
            // detached, only the field is stored, and onAttachedToWindow binds it later.
            if (field != value) {
                field = value
                if (isAttachedToWindow) {
                    attachToEvent(value)
                }
            }
        }

    /**
     * Обработчик, вызываемый когда действие выполнено.
     */
    public var onActionCompleted: ((RoadEventAction, ActionResult) -> Unit)? = null

    /**
     * Обработчик, вызываемый когда удаление выполнено.
     */
    public var onRemoveCompleted: ((ActionResult) -> Unit)? = null

    /**
     * Starts at the default ScreenSize() and is passed to each model built here. It is updated
     * from the photo view's layout bounds.
     */
    private val photoSize = MutableStatefulChannel(ScreenSize())
    /**
     * Holds the current binding's model and channel connections. They are closed and cleared
     * before each rebinding and on detach.
     */
    private val closeables = mutableListOf<AutoCloseable>()
    private val nameView: TextView
    private val descriptionView: TextView
    private val lanesView: TextView
    private val scheduleView: TextView
    private val timestampAndUserView: TextView
    private val photoView: ImageView
    private val actionsView: ViewGroup

    init {
        inflate(context, R.layout.dgis_road_event_card, this)
        nameView = findViewById(R.id.dgisRoadEventCardName)
        descriptionView = findViewById(R.id.dgisRoadEventCardDescription)
        lanesView = findViewById(R.id.dgisRoadEventCardLanes)
        scheduleView = findViewById(R.id.dgisRoadEventCardSchedule)
        timestampAndUserView = findViewById(R.id.dgisRoadEventCardTimestampAndUser)
        photoView = findViewById(R.id.dgisRoadEventPhoto)
        actionsView = findViewById(R.id.dgisRoadEventCardActions)
    }

    private fun attachToEvent(event: RoadEvent?) {
        // Releases the previous binding first, so connections for an old event are not left open
        // beside new ones.
        closeables.forEach { it.close() }
        closeables.clear()
        actionsView.removeAllViews()
        actionsView.visibility = View.GONE

        // A null event empties every text view and the photo, and the action row stays hidden.
        if (event == null) {
            nameView.setTextAndVisibility(null)
            descriptionView.setTextAndVisibility(null)
            lanesView.setTextAndVisibility(null)
            scheduleView.setTextAndVisibility(null)
            timestampAndUserView.setTextAndVisibility(null)
            photoView.setImageBitmap(null)
            return
        }

        val model = RoadEventCardModel(event, photoSize, context)
        closeables.add(model)

        nameView.setTextAndVisibility(model.name)
        descriptionView.setTextAndVisibility(model.description)
        lanesView.setTextAndVisibility(model.lanes)
        scheduleView.setTextAndVisibility(model.schedule)
        timestampAndUserView.setTextAndVisibility(listOf(model.creationTime, model.author).joinToString())

        // Photo updates go through DirectUiThreadExecutor because they touch photoView. The next
        // two connections read the callbacks at delivery time, so replacing them later needs no
        // rebinding.
        closeables.add(model.photoChannel.connect(DirectUiThreadExecutor) { bitmap ->
            photoView.setImageBitmap(bitmap)
        })

        closeables.add(model.actionCompletedChannel.connect { (action, result) ->
            onActionCompleted?.invoke(action, result)
        })
        closeables.add(model.removeCompletedChannel.connect { onRemoveCompleted?.invoke(it) })

        // Each button gets weight 1, so buttons share the row equally. The row is shown only when
        // there is at least one action.
        if (model.actions.isNotEmpty()) {
            model.actions.forEach { action ->
                RoadEventActionButton(action, context).apply {
                    actionsView.addView(
                        this,
                        LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            1f
                        )
                    )
                }
            }
            actionsView.visibility = View.VISIBLE
        }

        // Bounds become a size: left 0, right 300, top 0, bottom 200 gives ScreenSize(300, 200).
        photoView.addOnLayoutChangeListener { _, left, top, right, bottom, _, _, _, _ ->
            photoSize.value = ScreenSize(right - left, bottom - top)
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Reattaching rebuilds the binding from the current event.
        attachToEvent(event)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Only the bindings are released here. The views keep their last content.
        closeables.forEach { it.close() }
        closeables.clear()
    }
}
