package ru.alneria.sdk.directory

import ru.alneria.sdk.NativeObject

/**
 * Handler for [Suggest] items representing [DirectoryObject].
 */
public class SuggestObjectHandler internal constructor(handle: Long) : NativeObject(handle) {
    /**
     * Item suggested.
     */
    public val item: DirectoryObject
        get() = _item()

    /**
     * Reads the suggested object from native code on each access.
     */
    private external fun _item(): DirectoryObject

    public companion object
}
