/*
 * Drives a search screen: text given to setQuery goes into a query flow whose collector sends
 * suggest requests, while performSearch and tapped suggestions send full searches through the same
 * search manager. Both kinds of result land in one item list, which is combined with a visibility
 * flag to produce the UI state. Results, aborts, errors and chosen objects are also reported to
 * every registered SearchViewCallback. Request parameters are kept in plain fields set through the
 * configurator setters and are read only when the next request is built. Work runs on a
 * main-thread scope that the model owns and cancels in onCleared.
 */
package ru.alneria.sdk.directory

import android.graphics.Typeface
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.SpannedString
import android.text.style.StyleSpan

import androidx.annotation.VisibleForTesting
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider

import java.util.Objects

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

import ru.alneria.sdk.DGis
import ru.alneria.sdk.Future
import ru.alneria.sdk.Meter
import ru.alneria.sdk.coordinates.GeoPoint
import ru.alneria.sdk.coordinates.GeoRect
import ru.alneria.sdk.coordinates.distance
import ru.alneria.sdk.geometry.point
import ru.alneria.sdk.positioning.LocationService

/**
 * Number of fractional digits that splitDecimal keeps.
 */
private const val FORMATTED_LENGTH_KM = 3

class SearchViewModel(options: SearchOptions) : ViewModel(), SearchViewConfigurator {

    /**
     * Passes the same options to each model it creates; the unchecked cast holds only when the
     * requested class is SearchViewModel or one of its supertypes.
     */
    class Factory(private val options: SearchOptions) : ViewModelProvider.Factory {
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T {
            return SearchViewModel(options) as T
        }
    }

    /**
     * Latest suggest or search items; the combine in init turns them into the UI state.
     */
    internal val _currentItems = MutableStateFlow<List<SearchOrSuggestUiItem>>(listOf())
    /**
     * Results are shown only while this is true; setQuery and showSearchResults set it, and
     * hideSearchResults clears it.
     */
    private val _isResultsVisible = MutableStateFlow(false)
    /**
     * Written both by the combine in init and directly by tap handlers and closeSearch, so a
     * directly set state such as Loading lasts only until the items or the visibility next change.
     */
    internal val _uiState = MutableStateFlow<SearchUiState>(SearchUiState.NoResults)
    private val adapterItemCallback = object : AdapterItemCallback {
        // The three handler kinds are checked one after another, but a SuggestHandler reports
        // exactly one kind, so only one branch runs.
        override fun suggestItemTappedCallback(item: SearchOrSuggestUiItem.SuggestUiItem) {
            if (item.handler.isObjectHandler) {
                _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item.title.toString(), shouldUpdateQuery = false)
                searchResultCallback.forEach {
                    it.directoryObjectChosen(item.handler.asObjectHandler!!.item)
                }
            }
            if (item.handler.isPerformSearchHandler) {
                _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item.title.toString(), shouldUpdateQuery = false)
                performSearch(item.handler.asPerformSearchHandler!!.searchQuery)
            }
            // Only this branch sets shouldUpdateQuery to true, returning the handler's text for
            // the query field instead of starting a request.
            if (item.handler.isIncompleteTextHandler) {
                val oldSearchText = queryFlow.value
                val newSearchText = item.handler.asIncompleteTextHandler!!.queryText
                _uiState.value = SearchUiState.UpdatedQueryFromSuggest(newSearchText, shouldUpdateQuery = true)
                Objects.toString(oldSearchText)
            }
        }

        // A search result tap puts the item's title in the query and reports its object to every
        // listener.
        override fun searchItemTappedCallback(item: SearchOrSuggestUiItem.SearchUiItem) {
            _uiState.value = SearchUiState.UpdatedQueryFromSuggest(item.title.toString(), shouldUpdateQuery = false)
            searchResultCallback.forEach {
                it.directoryObjectChosen(item.directoryObject)
            }
        }
    }
    /**
     * Listeners are notified in the order they were added; a callback added twice is notified
     * twice.
     */
    internal val searchResultCallback = mutableListOf<SearchViewCallback>()

    /**
     * Owned by this model, runs on the main dispatcher and is cancelled in onCleared.
     */
    private val viewModelScope: CoroutineScope = MainScope()

    /**
     * Kept so that a new search or hideSearchResults can close the pending request.
     */
    private var searchFuture: Future<SearchResult>? = null
    internal var suggestFuture: Future<SuggestResult>? = null

    val uiState: StateFlow<SearchUiState> = _uiState

    /**
     * Created from the options' search type with the SDK context; setSearchType replaces it for
     * later requests.
     */
    internal var searchManager: SearchManager = options.searchType.searchManager(DGis.context())

    /**
     * Used both as the suggest limit and as the search page size.
     */
    internal var pageSizeFlow: Int = options.pageSize
    private var sortingTypeFlow: SortingType = options.sortingType
    private var locationSource: LocationService? = null
    internal var areaOfInterestFlow: GeoRect? = null
    internal var spatialRestrictionsFlow: List<GeoPoint>? = null
    internal var suggestorTypeFlow: SuggestorType = options.suggestorType
    internal var allowedSuggestedTypesFlow: List<SuggestedType> = listOf()
    private var allowedSearchResulTypes: List<ObjectType> = listOf()
    /**
     * As a StateFlow it drops a value equal to the current one, so setting the same text again
     * sends no new suggest request.
     */
    private val queryFlow = MutableStateFlow("")

    /**
     * Lets the Loading state appear only for the first non-empty text after the query was empty;
     * the empty-text branch sets it back to true.
     */
    internal var isSuggestEmittingForFirstTime = true

    init {
        viewModelScope.launch {
            // Gives NoResults when the list is empty or results are hidden and Success otherwise;
            // stateIn starts the collection so this mapping runs on every change of either flow.
            combine(_currentItems, _isResultsVisible) { items, isResultsVisible ->
                if (items.isEmpty() || !isResultsVisible) {
                    _uiState.value = SearchUiState.NoResults
                } else {
                    _uiState.value = SearchUiState.Success(items)
                }
            }.stateIn(viewModelScope)
        }

        viewModelScope.launch {
            queryFlow.collect { text ->
                suggestFuture?.close()
                // Non-empty text builds a suggest query from the current configuration; empty text
                // clears the items and reports searchAborted.
                if (text.count() > 0) {
                    if (isSuggestEmittingForFirstTime) {
                        _uiState.value = SearchUiState.Loading
                        isSuggestEmittingForFirstTime = false
                    }
                    val suggestQueryBuider = SuggestQueryBuilder
                        .fromQueryText(text)
                        .setLimit(pageSizeFlow)
                        .setAreaOfInterest(areaOfInterestFlow)
                        .setSuggestorType(suggestorTypeFlow)
                        .setSpatialRestriction(spatialRestrictionsFlow)

                    // An empty allowed-type list leaves the builder as it started instead of
                    // restricting it to nothing.
                    if (allowedSuggestedTypesFlow.isNotEmpty()) {
                        suggestQueryBuider.setAllowedResultTypes(allowedSuggestedTypesFlow)
                    }

                    // Stored so that the next text change closes it before sending another
                    // request.
                    suggestFuture = searchManager.suggest(suggestQueryBuider.build())

                    // On success each suggest is mapped to a UI item; on error the list is
                    // cleared, so the combined state becomes NoResults.
                    suggestFuture?.onComplete(
                        resultCallback = { suggestResult ->
                            if (suggestResult.suggests.isEmpty()) {
                                _currentItems.value = emptyList()
                            }
                            _currentItems.value = suggestResult.suggests.map { item -> item.toSuggestUiItem() }
                        },
                        errorCallback = { _ ->
                            _currentItems.value = emptyList()
                        }
                    )
                } else {
                    suggestFuture?.close()
                    _currentItems.value = listOf()
                    // Every listener sees the cleared query as an aborted search.
                    searchResultCallback.forEach { callable ->
                        callable.searchAborted()
                    }
                    isSuggestEmittingForFirstTime = true
                }
            }
        }
    }

    // Public
    fun getAdapterItemCallback() = adapterItemCallback

    /**
     * Makes results visible before pushing the text, so suggestions are shown as soon as they
     * arrive.
     */
    fun setQuery(query: String) {
        _isResultsVisible.value = true
        queryFlow.value = query
    }

    /**
     * Searches for the current query text with the current page size, area, restriction and
     * sorting.
     */
    fun performSearch() {
        val searchQueryBuilder = SearchQueryBuilder
            .fromQueryText(queryFlow.value)
            .setPageSize(pageSizeFlow)
            .setAreaOfInterest(areaOfInterestFlow)
            .setSpatialRestriction(spatialRestrictionsFlow)
            .setSortingType(sortingTypeFlow)

        if (allowedSearchResulTypes.isNotEmpty()) {
            searchQueryBuilder.setAllowedResultTypes(allowedSearchResulTypes)
        }

        runSearch(searchQueryBuilder.build())
    }

    /**
     * Starts from the query carried by a perform-search suggestion and overrides its paging, area,
     * restriction and sorting with the current settings.
     */
    private fun performSearch(searchQuery: SearchQuery) {
        val newSearchQueryBuilder = SearchQueryBuilder
            .fromQuery(searchQuery)
            .setPageSize(pageSizeFlow)
            .setAreaOfInterest(areaOfInterestFlow)
            .setSpatialRestriction(spatialRestrictionsFlow)
            .setSortingType(sortingTypeFlow)

        if (allowedSearchResulTypes.isNotEmpty()) {
            newSearchQueryBuilder.setAllowedResultTypes(allowedSearchResulTypes)
        }

        runSearch(newSearchQueryBuilder.build())
    }

    /**
     * Turns UTF-8 byte ranges into bold spans: each range is cut from the byte array and decoded,
     * and its first occurrence in the text gives the character offsets. For "Café bar" with offset
     * 6 and length 3, bytes 6 to 8 decode to "bar" (é takes two bytes); it is found at character
     * 5, so characters 5 to 7 are bolded.
     */
    private fun boldMatchedSubstrings(text: String, matchedRanges: List<MarkedUpTextSpan>): SpannedString {
        val stringBytes = text.toByteArray()
        val spannedString = SpannableString.valueOf(text)
        matchedRanges.forEach { range ->
            // Offsets of matched parts are given in UTF-8 bytes
            val substring = stringBytes.copyOfRange(range.offset.toInt(), range.offset.toInt() + range.length.toInt()).decodeToString()

            val indexStart = text.indexOf(substring, startIndex = 0)
            val indexEnd = substring.count() + indexStart

            spannedString.setSpan(StyleSpan(Typeface.BOLD), indexStart, indexEnd, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        // Returns an immutable copy of the styled text.
        return SpannedString(spannedString)
    }

    /**
     * Closes any pending suggest and search requests before sending the new one.
     */
    private fun runSearch(searchQuery: SearchQuery) {
        suggestFuture?.close()
        searchFuture?.close()

        searchFuture = searchManager.search(searchQuery)

        // A missing first page is reported as a successful search with no items; an error clears
        // the items and passes on the exception message, or an empty string when there is none.
        searchFuture?.onComplete(
            resultCallback = { result ->
                val firstPage = result.firstPage
                if (firstPage != null) {
                    _currentItems.value = firstPage.items.map { item -> item.toSearchUiItem() }
                    searchResultCallback.forEach {
                        it.searchCompletedSuccessfully(
                            firstPage.items
                        )
                    }
                } else {
                    _currentItems.value = emptyList()
                    searchResultCallback.forEach {
                        it.searchCompletedSuccessfully(
                            emptyList()
                        )
                    }
                }
            },
            errorCallback = { exc ->
                _currentItems.value = emptyList()
                searchResultCallback.forEach {
                    it.searchCompletedWithException(exc.message ?: "")
                }
            }
        )
    }

    /**
     * The title is bolded in full; a distance appears only when the location source has a last
     * location and the object has a marker position.
     */
    private fun DirectoryObject.toSearchUiItem(): SearchOrSuggestUiItem.SearchUiItem {
        val directoryObject = this

        val currentLocation = locationSource?.lastLocation
        val distance: String? = currentLocation?.let { location ->
            this.markerPosition?.point
                ?.distance(GeoPoint(location.latitude, location.longitude))
                ?.getFormattedKm()
        }
        val title = SpannableStringBuilder().apply {
            val startSpan = length
            append(directoryObject.title)
            setSpan(StyleSpan(Typeface.BOLD), startSpan, length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        }
        val subtitle = SpannableStringBuilder().apply {
            append(directoryObject.subtitle)
        }
        return SearchOrSuggestUiItem.SearchUiItem(
            directoryObject = directoryObject,
            title = SpannedString(title),
            subtitle = SpannedString(subtitle),
            distance = distance,
            objectId = this.id
        )
    }

    /**
     * Titles and subtitles get bold spans on their matched parts. A distance and a directory
     * object are set only for object suggestions and only while a last location is known, so
     * without a location both are null even for object suggestions.
     */
    internal fun Suggest.toSuggestUiItem(): SearchOrSuggestUiItem.SuggestUiItem {
        val currentLocation = locationSource?.lastLocation
        val distance: String? = if (this.handler.isObjectHandler && currentLocation != null) {
            this.handler.asObjectHandler!!.item.markerPosition
                ?.point
                ?.distance(GeoPoint(currentLocation.latitude, currentLocation.longitude))
                ?.getFormattedKm()
        } else null

        val validItem = if (this.handler.isObjectHandler && currentLocation != null) {
            this.handler.asObjectHandler!!.item
        } else null

        val title = boldMatchedSubstrings(this.title.text, this.title.matchedParts)

        val subtitle = boldMatchedSubstrings(this.subtitle.text, this.subtitle.matchedParts)

        return SearchOrSuggestUiItem.SuggestUiItem(
            directoryObject = validItem,
            title = title,
            subtitle = subtitle,
            distance = distance,
            handler = this.handler
        )
    }

    fun addSearchViewCallback(callback: SearchViewCallback) {
        searchResultCallback.add(callback)
    }

    /**
     * Notifies the listeners first and then sets SearchClosed; pending requests are left open.
     */
    fun closeSearch() {
        searchResultCallback.forEach {
            it.searchClosed()
        }
        _uiState.value = SearchUiState.SearchClosed
    }

    /**
     * Shows the current items again if there are any.
     */
    fun showSearchResults() {
        _isResultsVisible.value = true
    }

    /**
     * Closes both pending requests and hides the results, which turns the combined state into
     * NoResults.
     */
    fun hideSearchResults() {
        suggestFuture?.close()
        searchFuture?.close()
        _isResultsVisible.value = false
    }

    /**
     * Stops both collectors started in init.
     */
    override fun onCleared() {
        viewModelScope.cancel()
    }

    // Setters
    override fun setSearchType(type: SearchType) {
        // Like the other setters below, this only stores a value, and it affects only requests
        // built afterwards.
        searchManager = type.searchManager(DGis.context())
    }

    override fun setPageSize(pageSize: Int) {
        pageSizeFlow = pageSize
    }

    override fun setSortingType(sortingType: SortingType) {
        sortingTypeFlow = sortingType
    }

    /**
     * A null source turns off distances and, for suggestions, the directory object.
     */
    override fun setLocationProvider(locationSource: LocationService?) {
        this.locationSource = locationSource
    }

    override fun setAreaOfInterest(areaOfInterest: GeoRect?) {
        areaOfInterestFlow = areaOfInterest
    }

    override fun setSpatialRestrictions(spatialRestrictions: List<GeoPoint>?) {
        spatialRestrictionsFlow = spatialRestrictions
    }

    override fun setSuggestorType(suggestorType: SuggestorType) {
        suggestorTypeFlow = suggestorType
    }

    override fun setAllowedSuggestedTypes(allowedSuggestedTypes: List<SuggestedType>) {
        allowedSuggestedTypesFlow = allowedSuggestedTypes
    }

    override fun setAllowedSearchResultTypes(allowedSearchResultTypes: List<ObjectType>) {
        allowedSearchResulTypes = allowedSearchResultTypes
    }
}

// Kilometers with one fractional digit, separated by a comma.
public fun Meter.getFormattedKm(): String {
    // Divides meters by 1000 and keeps the integer part plus the first fractional digit of the
    // decimal string, truncating the rest: 1534 gives 1.534 and so "1,5".
    val (km, cm) = (value.toDouble() / 1000).toString().split('.')
    return "$km,${cm.take(1)}"
}

/**
 * Keeps at most three digits after the first '.' or ',' and parses the result. For "12.34567"
 * recording starts after '.', the count check lets '3', '4' and '5' through, and "12" plus ".345"
 * parses to 12.345. Text without a separator gets "." appended, so "123" parses as 123.0.
 */
@VisibleForTesting
internal fun String.splitDecimal(): Double {
    val digits = this.toCharArray()
    val (_, decimalPart, importantCount) = digits.fold(Triple(false, ".", 0)) {
            (startRecording, result, importantCount), char ->

        val newStartRecording = startRecording || char in listOf('.', ',')
        // The check uses the previous recording flag, so the separator itself is never appended;
        // the accumulator begins with "." instead.
        val newResult = if (startRecording && importantCount <= FORMATTED_LENGTH_KM) {
            result + char
        } else {
            result
        }
        val newImportantCount =
            if (newStartRecording) importantCount + 1 else importantCount
        return@fold Triple(newStartRecording, newResult, newImportantCount)
    }

    // If the assembled text does not parse, the whole string is parsed as it is.
    return (this.substringBefore(".") + decimalPart).toDoubleOrNull()
        ?: this.toDouble()
}
