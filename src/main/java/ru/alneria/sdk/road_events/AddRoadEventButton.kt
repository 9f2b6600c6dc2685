package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import ru.alneria.sdk.R
import ru.alneria.sdk.platform.DirectUiThreadExecutor

/**
 * Кнопка отправки события на дороге.
 *
 * Нажатие отправляет событие через модель [AddRoadEventCardModel];
 * пока отправка недоступна, текст кнопки приглушён.
 */
public class AddRoadEventButton @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : AddRoadEventControl(context, attrs, defStyleAttr) {
  /**
   * Inflated and found once in init, so it is never null after construction.
   */
  private val view: TextView

  init {
    View.inflate(context, R.layout.dgis_add_road_event_button, this)
    view = findViewById(R.id.dgisAddRoadEventButton)
  }

  override fun attachToModel(model: AddRoadEventCardModel) {
    // A click starts a send; while canSendChannel is false the button is disabled and the text
    // colour shows that sending is unavailable.
    view.setOnClickListener {
      model.onSendClicked()
    }
    // Registered with closeables so detaching drops the listener and the view no longer calls a
    // detached model.
    closeables.add(AutoCloseable {
      view.setOnClickListener(null)
    })

    // DirectUiThreadExecutor runs the callback on the UI thread, where the text colour may be
    // changed.
    closeables.add(model.canSendChannel.connect(DirectUiThreadExecutor) {
      val color = ContextCompat.getColor(context, if (it) R.color.dgis_on_secondary else R.color.dgis_on_secondary_dimmed)
      view.setTextColor(color)
      view.isEnabled = it
    })
  }
}
