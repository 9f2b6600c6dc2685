/*
 * Maps a cluster object to the options used to draw it.
 */
package ru.alneria.sdk.map;

/** @hide */
public interface SimpleClusterRenderer {
    SimpleClusterOptions renderCluster(SimpleClusterObject simpleClusterObject);
}
