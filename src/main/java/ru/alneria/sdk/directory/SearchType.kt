package ru.alneria.sdk.directory

/**
 * Contains available search methods for SearchManager
 */
public enum class SearchType {
    /**
     * Online is the only constant, so SearchOptions can only ever read ordinal 0 for this type
     * from XML.
     */
    Online;

    public companion object {
        val defaultSearchType get() = Online
    }
}
