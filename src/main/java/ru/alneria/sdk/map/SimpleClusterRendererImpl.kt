/*
 * Implements SimpleClusterRenderer by passing renderCluster to native code through the held
 * handle.
 */
package ru.alneria.sdk.map

import ru.alneria.sdk.NativeObject

internal class SimpleClusterRendererImpl(handle: Long) :
    NativeObject(handle),
    SimpleClusterRenderer {

    override external fun renderCluster(clusterObject: SimpleClusterObject): SimpleClusterOptions

    companion object
}
