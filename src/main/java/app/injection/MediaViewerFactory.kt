/*
 * Builds the media viewer presenter and an image viewer view from one stored Context; each call
 * constructs a new instance, returned as MediaViewerView and ImageViewerView respectively.
 */
package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter
import com.zenrenix.taxophone.ui.media_viewer.ImageViewerViewImpl
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerView
import imageviewer.ImageViewerView

class MediaViewerFactory(private val context: Context) {

    fun createMediaViewerPresenter(): MediaViewerView = MediaViewerPresenter(context)

    fun createMediaViewerView(): ImageViewerView = ImageViewerViewImpl(context)
}
