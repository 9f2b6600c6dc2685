/*
 * Feeds a RecyclerView with special transport bundles. setBundles replaces the list that
 * getItemCount and onBindViewHolder read from, and each holder fills three text views of
 * list_item_bundles from one bundle. Clicks go through the base adapter: bindClick ties each row
 * to its position, and setOnItemSelected wraps a Kotlin lambda into the base's ItemClickListener.
 * setBundles stores the list without notifying the view, so the caller has to trigger the redraw.
 */
package bundles

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import app.ui.recyclerdecor.BaseListAdapter
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.OrderBundle

/**
 * Rows of special transport bundles (several orders booked together): start time, state and the
 * first address. A tap reports the row's position.
 */
class BundlesAdapter : BaseListAdapter<BundlesAdapter.BundleViewHolder>() {

    /**
     * Starts empty, so the item count is 0 until setBundles is called.
     */
    private var bundles: List<OrderBundle> = ArrayList()

    fun setBundles(bundles: List<OrderBundle>) {
        this.bundles = bundles
    }

    fun getBundles(): List<OrderBundle> = bundles

    /** Null stops reporting taps. */
    fun setOnItemSelected(listener: ((Int) -> Unit)?) {
        setItemClickListener(listener?.let { onSelected -> ItemClickListener { onSelected(it) } })
    }

    override fun getItemCount(): Int = bundles.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BundleViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_bundles, parent, false)
        return BundleViewHolder(view)
    }

    override fun onBindViewHolder(holder: BundleViewHolder, position: Int) {
        holder.bind(bundles[position])
        // The position is captured when the row is bound, so a tap reports the index into the list
        // held at that moment.
        bindClick(holder.itemView, position)
    }

    class BundleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The views are looked up once per holder and reused each time the row is recycled.
         */
        private val timeView: TextView = itemView.findViewById<TextView>(R.id.bundle_item_time)
        private val stateView: TextView = itemView.findViewById<TextView>(R.id.bundle_item_state)
        private val addressView: TextView = itemView.findViewById<TextView>(R.id.bundle_item_address)

        fun bind(bundle: OrderBundle) {
            timeView.text = bundle.startTime
            stateView.text = bundle.stateDesc
            // A bundle without addresses leaves the row's address empty.
            addressView.text = bundle.addresses?.firstOrNull()?.title
        }
    }
}
