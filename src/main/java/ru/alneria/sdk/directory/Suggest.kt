package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Suggestion item that must be shown to the user.
 */
public class Suggest internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Information that should be used to perform search again.
     */
    public val handler: SuggestHandler
        get() = _handler()

    /**
     * Title of this item.
     */
    public val title: MarkedUpText
        get() = _title()

    /**
     * Subtitle string.
     */
    public val subtitle: MarkedUpText
        get() = _subtitle()

    /**
     * Entity type of this item.
     */
    public val suggestedType: SuggestedType
        get() = _suggestedType()

    /**
     * Each getter makes a fresh native call, so repeated reads may return new wrapper objects.
     */
    private external fun _handler(): SuggestHandler

    private external fun _subtitle(): MarkedUpText

    private external fun _suggestedType(): SuggestedType

    private external fun _title(): MarkedUpText

    public companion object
}
