/*
 * Turns one road event action into the state of a button. LIKE and DISLIKE get an icon and no
 * text, while CONFIRMATION and DISPROOF get the action's name instead. The count and highlight are
 * derived from the action's info channel. A click toggles the action in the background and sends
 * the outcome, paired with the action, on the shared completion channel.
 */
package ru.alneria.sdk.road_events

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.alneria.sdk.MutableChannel
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.await
import ru.alneria.sdk.map

internal class RoadEventActionButtonModelImpl(
    private val action: RoadEventAction,
    private val coroutineScope: CoroutineScope,
    private val actionCompletedChannel: MutableChannel<Pair<RoadEventAction, ActionResult>>
) : RoadEventActionButtonModel {
    private val type = action.type
    override val icon = when (type) {
        RoadEventActionType.LIKE -> RoadEventActionButtonModel.Icon.Like
        RoadEventActionType.DISLIKE -> RoadEventActionButtonModel.Icon.Dislike
        RoadEventActionType.CONFIRMATION,
        RoadEventActionType.DISPROOF -> null
    }
    override val name = if (icon == null) {
        action.name
    } else {
        null
    }
    override val countChannel = action.infoChannel.map {
        // A zero count is treated like a missing one, so the button shows no number: 0 becomes
        // null and 3 stays 3.
        it.count?.takeIf { count -> count != 0 }
    }
    override val highlightChannel = action.infoChannel.map { info ->
        if (info.state != RoadEventActionState.SET) {
            return@map null
        } else {
            return@map when (type) {
                RoadEventActionType.LIKE,
                RoadEventActionType.CONFIRMATION -> RoadEventActionButtonModel.Highlight.Positive
                RoadEventActionType.DISLIKE,
                RoadEventActionType.DISPROOF -> RoadEventActionButtonModel.Highlight.Negative
            }
        }
    }

    /**
     * The state is read inside the coroutine. SET calls reset and NOT_SET calls set. The command
     * is awaited before its result is sent.
     */
    override fun onClicked() {
        coroutineScope.launch {
            val command = if (action.info.state == RoadEventActionState.SET) {
                action.reset()
            } else {
                action.set()
            }
            val result = command.await()
            actionCompletedChannel.send(action to result)
        }
    }
}
