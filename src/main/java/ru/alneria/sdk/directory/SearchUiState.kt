package ru.alneria.sdk.directory

/**
 * State of search widget
 */
public sealed class SearchUiState {
    /**
     * Search is in progress
     */
    public object Loading : SearchUiState()

    /**
     * Search has succeeded but no objects were found
     */
    public object NoResults : SearchUiState()

    /**
     * Contains found [SearchOrSuggestUiItem] list or
     * list of dropped down suggests
     *
     * @property value Items to display
     */
    public data class Success(val value: List<SearchOrSuggestUiItem>) : SearchUiState()

    /**
     * Display to user that query is set
     * @param text Query text
     * @param shouldUpdateQuery True if search view should set new query in the search view input field,
     * false otherwise
     */
    public data class UpdatedQueryFromSuggest(val text: String, val shouldUpdateQuery: Boolean) : SearchUiState()

    /**
     * Search view is closed
     */
    public object SearchClosed : SearchUiState()
}
