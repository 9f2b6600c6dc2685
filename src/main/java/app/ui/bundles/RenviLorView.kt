/*
 * Shows a list of bundle items in a RecyclerView inside a swipe-to-refresh layout, built on
 * OverScrollContainer. The init block inflates the layout into this view and wires it up. Refresh
 * is delegated to listener, and item taps are forwarded to a callback on the main thread after 250
 * ms.
 */
package app.ui.bundles

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import bundles.BundlesAdapter
import com.zenrenix.taxophone.R
import app.widget.OverScrollContainer

// Экран истории пакетов с внутренним адаптером и слушателем
class RenviLorView(context: Context) : OverScrollContainer(context) {
    /**
     * It is declared before the init block, and Kotlin runs initializers in declaration order, so
     * the adapter already exists when setupRecyclerView attaches it.
     */
    val adapter = BundlesAdapter()

    var listener: Listener? = null



    override fun onAttached() {

    }
    interface Listener {
        fun onRefresh()
    }

    init {
        initViews()
    }

    /**
     * Inflating must come first, because bindViews looks up the inflated children. bindViews must
     * run before the steps that read the lateinit fields.
     */
    private fun initViews() {
        LayoutInflater.from(context).inflate(R.layout.layout_bundles_history_list_view, this, true)
        bindViews()
        applyOverScrollMode(bundlesRecyclerView)
        setupRecyclerView()
        setupSwipeRefresh()
    }

    private fun setupSwipeRefresh() {
        swipeRefreshLayout.setColorSchemeColors(ContextCompat.getColor(context, R.color.accent))
        // Слушатель читается в момент обновления, поэтому заданный позже тоже сработает
        swipeRefreshLayout.setOnRefreshListener { listener?.onRefresh() }
    }

    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    lateinit var bundlesRecyclerView: RecyclerView

    private fun setupRecyclerView() {
        bundlesRecyclerView.layoutManager = LinearLayoutManager(context)
        bundlesRecyclerView.adapter = adapter
    }

    private fun bindViews() {
        bundlesRecyclerView = findViewById(R.id.recycler)
        swipeRefreshLayout = findViewById(R.id.swipe_to_refresh)
    }

    /**
     * Passing null clears the adapter's callback. Otherwise every selection posts a new delayed
     * task, so the callback receives the selected Int 250 ms later.
     */
    fun setItemSelectionListener(listener: ((Int) -> Unit)?) {
        if (listener != null) {
            adapter.setOnItemSelected { projectId ->
                Handler(Looper.getMainLooper()).postDelayed({
                    listener.invoke(projectId)
                }, 250)
            }
        } else {
            adapter.setOnItemSelected(null)
        }
    }
}
