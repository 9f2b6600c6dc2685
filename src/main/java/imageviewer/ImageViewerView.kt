/*
 * Calls the presenter makes on the image screen: binding the top bar and back handling, handing
 * the grid its adapter, and switching the opened image, action button, empty state, progress and
 * messages.
 */
package imageviewer

import android.graphics.Bitmap
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import imagegrid.ImageGridAdapter

/**
 * The media viewer screen as MediaViewerPresenter drives it: a grid of the device's images, one
 * image opened over it, and the action that confirms the selection.
 */
interface ImageViewerView {
    fun bind(topBarView: TopBarView, backCallback: Callback?, action: TopBarView.TopBarActionListener)

    /** True while one image is shown over the grid. */
    fun isImageShown(): Boolean

    /** Shows the image over the grid; null closes it. */
    fun showImage(bitmap: Bitmap?)

    fun setActionButtonVisible(visible: Boolean)

    fun showMessage(text: String)

    fun hideProgress()

    fun setEmptyState(isEmpty: Boolean)

    /**
     * columnCount is the number of grid columns the adapter's items are laid out in.
     */
    fun setAdapter(adapter: ImageGridAdapter, columnCount: Int)
}
