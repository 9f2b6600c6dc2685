package ru.alneria.sdk.directory

/**
 * Search scope callback.
 */
interface SearchViewCallback {
    /**
     * Search completed.
     *
     * @param [items] items found during request execution.
     */
    public fun searchCompletedSuccessfully(items: List<DirectoryObject>) {}

    /**
     * Search canceled.
     */
    public fun searchAborted() {}

    /**
     * Search failed.
     *
     * @param [message] error message.
     */
    public fun searchCompletedWithException(message: String) {}

    /**
     * [DirectoryObject] is chosen.
     *
     * @param [obj] chosen [DirectoryObject].
     */
    public fun directoryObjectChosen(obj: DirectoryObject) {}

    /**
     * Search closed.
     */
    public fun searchClosed() {}
}
