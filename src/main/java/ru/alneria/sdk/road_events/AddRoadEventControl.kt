/*
 * Base view that binds a subclass to an AddRoadEventCardModel only while a model is set and the
 * view is in a window. attachToModel fills closeables, and detaching the view or replacing the
 * model closes them.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

public abstract class AddRoadEventControl @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr) {
  protected val closeables = mutableListOf<AutoCloseable>()

  public var model: AddRoadEventCardModel? = null
    set(value) {
      // Setting the same model again is ignored, so its subscriptions are not closed and rebuilt.
      if (field == value) return
      if (field != null) {
        detachFromModel()
      }

      field = value

      // When the view is not in a window yet, onAttachedToWindow performs the attach later.
      if (value != null && isAttachedToWindow) {
        attachToModel(value)
      }
    }

  protected abstract fun attachToModel(model: AddRoadEventCardModel)

  protected open fun detachFromModel() {
    closeables.forEach { it.close() }
    closeables.clear()
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()

    model?.let { attachToModel(it) }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()

    detachFromModel()
  }
}
