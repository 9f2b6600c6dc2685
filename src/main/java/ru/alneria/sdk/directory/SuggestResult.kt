package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Result of suggest request.
 */
public class SuggestResult internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * List of suggest items.
     */
    public val suggests: List<Suggest>
        get() = _suggests()

    /**
     * The list is fetched from native code on every access, so cache it when iterating more than
     * once.
     */
    private external fun _suggests(): List<Suggest>

    public companion object
}
