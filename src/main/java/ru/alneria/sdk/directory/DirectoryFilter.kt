/*
 * Combines an optional work-time filter with a list of dynamic filters.
 */
package ru.alneria.sdk.directory

/**
Directory filter description
*/
public data class DirectoryFilter(
    public val workTime: WorkTimeFilter?,
    public val dynamic: List<DynamicFilter>
) {
    public companion object
}
