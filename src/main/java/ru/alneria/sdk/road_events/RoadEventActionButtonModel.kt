/*
 * The icon and the name are both nullable. Count and highlight come from stateful channels, so the
 * button can follow their changes. The nested enums map their constants to drawable and colour
 * resources.
 */
package ru.alneria.sdk.road_events

import ru.alneria.sdk.R
import ru.alneria.sdk.StatefulChannel

/**
 * What a road event action button shows (an icon or a name, a count, a highlight) and what a click
 * on it does.
 */
interface RoadEventActionButtonModel {
    val icon: Icon?
    val name: String?
    val countChannel: StatefulChannel<Int?>
    val highlightChannel: StatefulChannel<out Highlight?>

    fun onClicked()

    enum class Icon {
        Like,
        Dislike;

        // This when has no else, so a new Icon constant fails to compile until it is given a
        // drawable.
        fun toResourceId(): Int = when (this) {
            Like -> R.drawable.dgis_ic_like
            Dislike -> R.drawable.dgis_ic_dislike
        }
    }

    /**
     * Colour of a set action: positive for a like or a confirmation, negative for a dislike or a
     * disproof.
     */
    enum class Highlight {
        Positive,
        Negative;

        fun toColorId(): Int = when (this) {
            Positive -> R.color.dgis_traffic_green
            Negative -> R.color.dgis_error
        }
    }
}
