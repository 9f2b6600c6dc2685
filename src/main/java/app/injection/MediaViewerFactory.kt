package app.injection

import android.content.Context
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerPresenter
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerScreen
import mediaviewer.MediaViewerDisplay
import mediaviewer.MediaViewerDisplayImpl

/**
 * Builds the media viewer presenter and display, each bound to the Context given here.
 */
class MediaViewerFactory(private val context: Context) {

    /**
     * Returns a new presenter on every call; nothing is cached between calls.
     */
    fun createMediaViewerPresenter(): MediaViewerScreen = MediaViewerPresenter(context)

    /**
     * Returns a new display on every call, built against the same Context as the presenter.
     */
    fun createMediaViewerView(): MediaViewerDisplay = MediaViewerDisplayImpl(context)
}
