/*
 * Supplies the button model that deletes a road event and reports the outcome through a channel.
 * It shows no icon and no count, uses a fixed negative highlight and reads its label from a string
 * resource. Each click starts a coroutine that asks the Remover to delete the event, waits for the
 * result and forwards it.
 */
package ru.alneria.sdk.road_events

import android.content.Context
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.MutableStatefulChannel
import ru.alneria.sdk.MutableStatefulChannelKt.MutableStatefulChannel
import ru.alneria.sdk.R
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await

class RemoveRoadEventActionButtonModel(
        context: Context,
        private val remover: Remover,
        private val coroutineScope: CoroutineScope,
        private val removeCompletedChannel: MutableChannel<ActionResult>
) : RoadEventActionButtonModel {
    override val icon: RoadEventActionButtonModel.Icon? = null
    /**
     * The label is read once, when the model is built, so it keeps the locale that was current
     * then.
     */
    override val name = context.getString(R.string.dgis_remove_road_event)
    override val countChannel: StatefulChannel<Int?> = MutableStatefulChannel(null)
    override val highlightChannel: StatefulChannel<RoadEventActionButtonModel.Highlight> =
        MutableStatefulChannel(RoadEventActionButtonModel.Highlight.Negative)

    override fun onClicked() {
        // Every click starts its own coroutine, so repeated clicks send repeated removal requests
        // and repeated results; cancelling coroutineScope drops any request still waiting.
        coroutineScope.launch {
            removeCompletedChannel.send(remover.remove().await())
        }
    }
}
