/*
 * Hosts the search text field and forwards its events to a SearchViewModel: typed text becomes the
 * query, the keyboard search action runs a search, and gaining focus shows results. The cancel
 * button clears the field and is hidden when onTextChanged reports no inserted characters.
 * viewModel must be assigned before the user can focus the field or press search.
 */
package ru.alneria.sdk.directory

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import ru.alneria.sdk.databinding.DgisSearchInputControlBinding

public class SearchInputView @JvmOverloads constructor(
    context: Context,
    attributeSet: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : ConstraintLayout(context, attributeSet, defStyleAttr) {

    /**
     * Only updateQueryText checks for initialization; the editor action and focus listeners use it
     * directly and throw if it is unset.
     */
    internal lateinit var viewModel: SearchViewModel

    private val binding: DgisSearchInputControlBinding =
        DgisSearchInputControlBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * When false, text changes update the field without sending a new query to the view model.
     */
    private var shouldUpdateQuery = true

    init {
        binding.searchEditText.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {
                if (shouldUpdateQuery) {
                    updateQueryText(sequence.toString())
                }
                // count is the number of characters just inserted, so a pure deletion also hides
                // the button.
                binding.cancelButtonImageView.visibility = if (count == 0) {
                    GONE
                } else {
                    VISIBLE
                }
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })
        binding.searchEditText.setOnEditorActionListener { _: TextView, actionId: Int, _: KeyEvent? ->
            if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                viewModel.performSearch()
                // Returning true consumes the search action; other actions fall through to default
                // handling.
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }
        binding.searchEditText.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                viewModel.showSearchResults()
            }
        }
        binding.cancelButtonImageView.setOnClickListener {
            // setText triggers onTextChanged, so clearing also sets an empty query.
            binding.searchEditText.setText("")
        }
    }

    private fun updateQueryText(query: String) {
        if (::viewModel.isInitialized) {
            viewModel.setQuery(query)
        }
    }

    internal fun updateQueryTextFromSuggest(newQuery: String, shouldUpdateQuery: Boolean) {
        // setText calls onTextChanged synchronously, so the flag must be set before it and
        // restored afterwards for the suppression to cover only this change.
        this.shouldUpdateQuery = shouldUpdateQuery
        binding.searchEditText.setText(newQuery)
        // Moves the cursor to the end of the inserted suggestion.
        binding.searchEditText.setSelection(newQuery.length)
        this@SearchInputView.shouldUpdateQuery = true
    }
}
