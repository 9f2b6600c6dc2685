/*
 * Binds each file path to a Glide thumbnail, with a check mark shown only in multi-select mode.
 * Selection is a list of paths, and only toggleSelection changes it. None of the setters notifies
 * the RecyclerView, so the host must refresh after setItems, setItemSize, setMultiSelect or
 * toggleSelection.
 */
package imagegrid

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.recyclerview.widget.RecyclerView
import app.ui.recyclerdecor.BaseListAdapter
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import java.io.File

/**
 * Square thumbnails of image files. A tap opens the image (the item click listener); in multi-select
 * mode the check mark reports the position to the selection listener, which toggles it.
 */
class ImageGridAdapter(private val context: Context) : BaseListAdapter<ImageGridAdapter.ImageHolder>() {

    interface SelectionListener {
        fun onSelectionChanged(pos: Int)
    }

    val items: MutableList<String?> = ArrayList()
    val selectedPaths: MutableList<String> = ArrayList()
    /**
     * 0 keeps the layout's own size. A positive value makes each cell a square of that many
     * pixels, applied only to holders created afterwards.
     */
    private var itemSize = 0
    private var multiSelect = false
    private var selectionListener: SelectionListener? = null

    fun setItemSize(size: Int) {
        itemSize = size
    }

    fun setItems(images: List<String>) {
        items.clear()
        items.addAll(images)
    }

    fun setMultiSelect(enabled: Boolean) {
        multiSelect = enabled
    }

    fun setSelectionListener(listener: SelectionListener) {
        selectionListener = listener
    }

    fun toggleSelection(position: Int) {
        val path = items.getOrNull(position) ?: return
        // remove returns false when the path was not selected, so one call adds and the next
        // removes. An out-of-range position changes nothing.
        if (!selectedPaths.remove(path)) selectedPaths.add(path)
    }

    override fun getItemCount(): Int = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.list_item_image_grid, parent, false)
        if (itemSize > 0) view.layoutParams = view.layoutParams.apply { width = itemSize; height = itemSize }
        return ImageHolder(view)
    }

    override fun onBindViewHolder(imageHolder: ImageHolder, position: Int) {
        val path = items[position]
        Glide.with(context).load(path?.let { File(it) }).centerCrop().into(imageHolder.image)
        imageHolder.check.visibility = if (multiSelect) View.VISIBLE else View.GONE
        imageHolder.check.isSelected = path != null && selectedPaths.contains(path)
        // The position is captured at bind time, so the listener gets the position the cell was
        // last bound to.
        imageHolder.check.setOnClickListener { selectionListener?.onSelectionChanged(position) }
        bindClick(imageHolder.image, position)
    }

    class ImageHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        /**
         * The non-null assertion throws when the inflated layout lacks this id.
         */
        val image: ImageView = itemView.findViewById<ImageView>(R.id.image_grid_item_image)!!
        val check: ImageView = itemView.findViewById<ImageView>(R.id.image_grid_item_check)!!
    }
}
