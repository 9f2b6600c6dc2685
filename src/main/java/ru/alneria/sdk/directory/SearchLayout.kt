/*
 * Hosts a search field, a results list and a loading indicator, all driven by a SearchViewModel
 * found through the view tree. Public calls made before attachment are queued as coroutines on
 * supportScope, and they wait on deferredViewModel, which initViewModel completes during the first
 * onAttachedToWindow. Each attach collects the view model's uiState while the lifecycle owner is
 * resumed, and maps each state to the visibility of the list and the indicator. Detaching cancels
 * supportScope, and the next attach creates a fresh one.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.inputmethod.InputMethodManager
import android.widget.LinearLayout

import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.findViewTreeViewModelStoreOwner
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.android.material.divider.MaterialDividerItemDecoration

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import ru.alneria.sdk.R
import ru.alneria.sdk.databinding.DgisSearchAndSuggestLayoutBinding
import ru.alneria.sdk.ui.dp

class SearchLayout : LinearLayout {
    /**
     * Completed only once, with the first view model obtained, so every waiting caller gets that
     * first instance even after later attaches.
     */
    private val deferredViewModel = CompletableDeferred<SearchViewModel>()

    /**
     * Inflated during construction with the themed context from contextWrapper and attached to
     * this layout.
     */
    internal val binding =
        DgisSearchAndSuggestLayoutBinding.inflate(LayoutInflater.from(contextWrapper(context)), this, true)
    internal val searchInputView = binding.dgisSearchInputView
    internal val recyclerView = binding.dgisSearchResultsView
    internal val searchAndSuggestRVAdapter = SearchAndSuggestsAdapter()
    internal val loadingIndicator = binding.dgisSearchLoadingIndicator
    /**
     * Handed to the view model factory, and set by whichever constructor ran.
     */
    private val initOptions: SearchOptions

    internal lateinit var viewModel: SearchViewModel
        private set
    private lateinit var lifecycleOwner: LifecycleOwner
    private lateinit var lifecycleScope: LifecycleCoroutineScope

    /**
     * Null only between a detach and the next attach, and the safe calls below silently drop any
     * request made in that window.
     */
    private var supportScope: CoroutineScope? = CoroutineScope(SupervisorJob())

    constructor(context: Context) : super(context) {
        initOptions = SearchOptions()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        // Search options come from the XML attributes of the inflated tag.
        initOptions = SearchOptions.fromAttributes(context, attrs)
    }

    constructor(context: Context, options: SearchOptions) : super(context) {
        initOptions = options
    }

    /**
     * The block runs only after the view model exists, and it is lost if the view detaches before
     * that happens.
     */
    fun configureSearchEngine(block: SearchViewConfigurator.() -> Unit) {
        supportScope?.launch {
            // The cast throws inside the coroutine unless the view model is a
            // SearchViewConfigurator.
            val configurator = deferredViewModel.await() as SearchViewConfigurator
            block.invoke(configurator)
        }
    }

    private fun hideKeyboard() {
        (context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager).hideSoftInputFromWindow(
            windowToken,
            0
        )
    }

    /**
     * Returns true only on the call that completes deferredViewModel, so the adapter item callback
     * is registered just once across repeated attaches.
     */
    private fun initViewModel(): Boolean {
        val options = initOptions
        val factory = SearchViewModel.Factory(options)
        // checkNotNull throws if no ViewModelStoreOwner is set on the view tree; the same owner
        // yields the same stored view model on later attaches.
        viewModel = ViewModelProvider(checkNotNull(findViewTreeViewModelStoreOwner()), factory).get(
            SearchViewModel::class.java
        )
        val isFirstAttach = deferredViewModel.complete(viewModel)
        searchInputView.viewModel = viewModel
        //Коллбэк добавляем сразу после инициализации вьюмодели
        if (isFirstAttach) {
            searchAndSuggestRVAdapter.addAdapterItemCallback(viewModel.getAdapterItemCallback())
        }
        return isFirstAttach
    }

    fun addSearchViewCallback(callback: SearchViewCallback) {
        supportScope?.launch {
            deferredViewModel.await().addSearchViewCallback(callback)
        }
    }

    /**
     * The keyboard and focus are cleared at once, while hiding the results waits until the view
     * model is available.
     */
    fun hideResults() {
        hideKeyboard()
        supportScope?.launch {
            deferredViewModel.await().hideSearchResults()
        }
        binding.dgisSearchInputView.clearFocus()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Recreates the scope cancelled by the previous detach, so queued calls can run again.
        if (supportScope == null) {
            supportScope = CoroutineScope(SupervisorJob())
        }
        // Throws IllegalStateException when the view tree has no LifecycleOwner.
        lifecycleOwner = checkNotNull(findViewTreeLifecycleOwner())
        lifecycleScope = lifecycleOwner.lifecycleScope

        val isFirstAttach = initViewModel()
        binding.dgisSearchCloseButton.setOnClickListener {
            viewModel.closeSearch()
        }
        with(recyclerView) {
            val dividerItemDecoration =
                MaterialDividerItemDecoration(context, MaterialDividerItemDecoration.VERTICAL).apply {
                    val dividerColor = TypedValue()
                    context.theme.resolveAttribute(R.attr.dgis_searchPrimaryBackgroundColor, dividerColor, true)
                    setDividerColor(dividerColor.data)
                    // The 56 dp start inset and the 1 dp thickness are converted to pixels by dp,
                    // and the last item gets no divider.
                    setDividerInsetStart(context.dp(56))
                    setLastItemDecorated(false)
                    setDividerThickness(context.dp(1))
                }

            // The divider and the scroll listener stay on the list across detach, so only the
            // first attach adds them.
            if (isFirstAttach) addItemDecoration(dividerItemDecoration)
            // The adapter and layout manager are reassigned on every attach, unlike the divider
            // and the scroll listener.
            adapter = searchAndSuggestRVAdapter
            layoutManager = LinearLayoutManager(context)

            if (isFirstAttach) addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                    super.onScrollStateChanged(recyclerView, newState)
                    // Hides the keyboard as soon as the user starts dragging the list.
                    if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                        hideKeyboard()
                    }
                }
            })
        }
        // Runs in the lifecycle owner's scope, not supportScope, so detaching does not cancel it;
        // repeatOnLifecycle restarts collection each time the owner reaches RESUMED and stops it
        // when the owner drops below.
        lifecycleScope.launch {
            lifecycleOwner.repeatOnLifecycle(Lifecycle.State.RESUMED) {
                viewModel.uiState.collect { uiState ->
                    when (uiState) {
                        SearchUiState.Loading -> {
                            recyclerView.isVisible = false
                            loadingIndicator.isVisible = true
                        }

                        is SearchUiState.Success -> {
                            // Visibility changes only in the commit callback, after the new list
                            // has been applied to the adapter.
                            searchAndSuggestRVAdapter.submitList(uiState.value) {
                                recyclerView.isVisible = true
                                loadingIndicator.isVisible = false
                            }
                        }

                        SearchUiState.NoResults -> {
                            loadingIndicator.isVisible = false
                            recyclerView.isVisible = false
                        }

                        is SearchUiState.UpdatedQueryFromSuggest -> {
                            recyclerView.isVisible = true
                            // Both the list and the indicator stay visible while the query set
                            // from a suggestion is being run.
                            loadingIndicator.isVisible = true
                            searchInputView.updateQueryTextFromSuggest(uiState.text, uiState.shouldUpdateQuery)
                        }

                        SearchUiState.SearchClosed -> {
                            removeView(binding.root)
                        }

                        else -> {}
                    }
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Cancels any coroutines still waiting on the view model, including pending configuration
        // blocks and callbacks.
        supportScope?.cancel()
        supportScope = null
    }
}

/**
 * Takes the theme from dgis_searchTheme in the caller's theme and falls back to
 * DGisTheme_Search_Auto when that attribute does not resolve.
 */
fun contextWrapper(context: Context): Context {
    val typedValue = TypedValue()
    val theme = if (context.theme.resolveAttribute(R.attr.dgis_searchTheme, typedValue, true)) {
        typedValue.data
    } else {
        R.style.DGisTheme_Search_Auto
    }
    return ContextThemeWrapper(context, theme)
}
