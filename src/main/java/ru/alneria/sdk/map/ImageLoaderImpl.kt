/*
 * Implements ImageLoader by delegating load to native code.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

private class ImageLoaderImpl(
        handle: Long,
) : NativeObject(handle), ImageLoader {

    override external fun load(): ImageData

    companion object
}
