/*
 * Hosts the media viewer inside an OverScrollContainer and exposes it through ImageViewerView.
 * bind must come first, because it keeps the top bar and the action listener that
 * setActionButtonVisible uses later, and it also sets the bar's title, style and back callback.
 * The open image is tracked by visibility alone: showImage with a bitmap shows the container over
 * the grid, showImage(null) hides it, and isImageShown reads that visibility back.
 */
package com.zenrenix.taxophone.ui.media_viewer

import android.content.Context
import android.graphics.Bitmap
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import address.model.ButtonStyle
import app.widget.OverScrollContainer
import com.google.android.material.snackbar.Snackbar
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import imagegrid.ImageGridAdapter
import imageviewer.ImageViewerView

/**
 * The media viewer (layout_media_viewer_view): the image grid, an image opened over it, a progress
 * spinner and the empty message.
 */
class ImageViewerViewImpl(context: Context) : OverScrollContainer(context), ImageViewerView {

    private val rootView: View
    private val recycler: RecyclerView
    private val imageContainer: View
    private val imageView: ImageView
    private val emptyMessage: TextView
    private val progress: ProgressBar
    private var topBarView: TopBarView? = null
    private var action: TopBarView.TopBarActionListener? = null

    init {
        // Inflated with attachToRoot false and then added, so the layout's root becomes this
        // container's child.
        addView(LayoutInflater.from(context).inflate(R.layout.layout_media_viewer_view, this, false))
        rootView = findViewById(R.id.media_viewer_root_view)
        recycler = findViewById(R.id.media_viewer_images_recycler)
        imageContainer = findViewById(R.id.media_viewer_images_image_container)
        imageView = findViewById(R.id.media_viewer_images_image)
        emptyMessage = findViewById(R.id.media_viewer_empty_msg)
        progress = findViewById(R.id.media_viewer_progress)
        applyOverScrollMode(recycler)
    }

    override fun onAttached() {}

    override fun bind(topBarView: TopBarView, backCallback: VoidCallback?, action: TopBarView.TopBarActionListener) {
        this.topBarView = topBarView
        this.action = action
        topBarView.setShouldShowTitle(true)
        topBarView.setTitle(context.getString(R.string.image_viewer_title))
        topBarView.applyTitleStyle()
        topBarView.setBackgroundType(ButtonStyle.WHITE)
        topBarView.setBackBackgroundType(ButtonStyle.WHITE)
        // The bar's click listener runs backCallback; with no callback the click does nothing.
        topBarView.setClickListener { backCallback?.call() }
        topBarView.setBackButtonState(true, false)
        topBarView.onAttached()
    }

    override fun isImageShown(): Boolean = imageContainer.visibility == View.VISIBLE

    override fun showImage(bitmap: Bitmap?) {
        imageView.setImageBitmap(bitmap)
        // A null bitmap both clears the image and hides the container, leaving the grid in view.
        imageContainer.visibility = if (bitmap != null) View.VISIBLE else View.GONE
    }

    /** The action is the top bar's confirm button. */
    override fun setActionButtonVisible(visible: Boolean) {
        // Before bind there is no bar, so the call does nothing.
        val bar = topBarView ?: return
        if (visible) {
            bar.setActionButton(context.getDrawable(R.drawable.icon_checkbox_active), action)
        } else {
            bar.setActionButton(null, null)
        }
    }

    override fun showMessage(text: String) {
        Snackbar.make(rootView, text, Snackbar.LENGTH_LONG).show()
    }

    override fun hideProgress() {
        progress.visibility = View.GONE
    }

    override fun setEmptyState(isEmpty: Boolean) {
        emptyMessage.visibility = if (isEmpty) View.VISIBLE else View.GONE
    }

    override fun setAdapter(adapter: ImageGridAdapter, columnCount: Int) {
        // GridLayoutManager rejects a span count below 1, so 0 or a negative count becomes one
        // column; a new manager replaces the old one on every call.
        recycler.layoutManager = GridLayoutManager(context, columnCount.coerceAtLeast(1))
        recycler.adapter = adapter
    }
}
