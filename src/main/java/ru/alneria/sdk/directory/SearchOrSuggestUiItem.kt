package ru.alneria.sdk.directory

import android.text.SpannedString
import ru.alneria.sdk.DgisObjectId

/**
 * Search or suggest item to display in UI
 */
public sealed class SearchOrSuggestUiItem {
    /** Title to display */
    public abstract val title: SpannedString

    /** Subtitle to display under the title. Could be null */
    public abstract val subtitle: SpannedString?

    /**
     * Distance string with formatted units.
     * Could be null.
     */
    public abstract val distance: String?

    /**
     * A suggestion to be shown in search view list
     *
     * @property directoryObject Related directory object, if any
     * @property title Text to show in suggestion
     * @property subtitle Suggestion subtitle
     * @property distance Distance to the object: formatted string with units.
     * @property handler Handler for [SuggestUiItem]
     */
    public data class SuggestUiItem(
        val directoryObject: DirectoryObject? = null,
        override val title: SpannedString,
        override val subtitle: SpannedString? = null,
        override val distance: String? = null,
        val handler: SuggestHandler
    ) : SearchOrSuggestUiItem()

    /**
     * An entity to be shown in search view list as a result for search query
     *
     * @property directoryObject Corresponding object
     * @property objectId Corresponding object id
     * @property title Object title
     * @property subtitle Object subtitle
     * @property distance Distance to the object: formatted string with units.
     */
    public data class SearchUiItem(
        val directoryObject: DirectoryObject,
        override val title: SpannedString,
        override val subtitle: SpannedString,
        override val distance: String? = null,
        val objectId: DgisObjectId? = null
    ) : SearchOrSuggestUiItem()
}
