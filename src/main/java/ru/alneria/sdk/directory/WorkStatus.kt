package ru.alneria.sdk.directory

/**
 * Work Status.
 */
data class WorkStatus(
    /**
     * Status of workt Time, true means Open and false means Closed.
     */
    val isOpen: Boolean,
    /**
     * Details description.
     */
    val description: String
) {
    /**
     * The empty companion object gives callers a place to attach extension functions to
     * WorkStatus.
     */
    companion object
}
