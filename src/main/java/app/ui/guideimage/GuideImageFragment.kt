/*
 * Shows one page of a guide as an image with a title and body text. Each instance is created
 * through newInstance with its page number stored in the arguments bundle, which onCreate reads
 * back. Content comes from a provider held in the companion object and shared by every page, so
 * setContentProvider must be called before a page's view is created. Otherwise the page keeps its
 * layout defaults.
 */
package app.ui.guideimage

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import app.util3.DisplayUtils
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.ui.guides.GuidesScreen
import com.zenrenix.taxophone.view.fragments.base.BaseFragment

class GuideImageFragment: BaseFragment() {

    companion object Factory {
        private const val IMAGE_FRAGMENT_PAGE = "IMAGE_FRAGMENT_PAGE"

        // Shared by all guide pages
        private var contentProvider: GuidesScreen.GuideContentView? = null
        /**
         * Passing the page through arguments rather than a constructor lets the index survive when
         * the system recreates the fragment.
         */
        fun newInstance(page: Int): GuideImageFragment {
            val fragment = GuideImageFragment()
            val arguments = Bundle()
            arguments.putInt(IMAGE_FRAGMENT_PAGE, page)
            fragment.arguments = arguments

            return fragment
        }

        fun setContentProvider(contentProvider: GuidesScreen.GuideContentView?) {
            this.contentProvider = contentProvider
        }
    }

    private var pageIndex: Int = 0

    private lateinit var progressBar: ProgressBar
    private lateinit var imageView: ImageView
    private lateinit var titleTextView: TextView
    private lateinit var textTextView: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no arguments or no stored key, pageIndex stays 0 and the first page is shown.
        arguments?.let { bundle ->
            pageIndex = bundle.getInt(IMAGE_FRAGMENT_PAGE, 0)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_image_layout, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindViews(view)
        applyImageHeight()
        populateContent()
    }

    private fun bindViews(view: View) {
        progressBar = view.findViewById(R.id.guide_download_progress)
        imageView = view.findViewById(R.id.guide_image_content)
        titleTextView = view.findViewById(R.id.guide_image_title)
        textTextView = view.findViewById(R.id.guide_text)
    }

    // The image takes 65% of the screen height
    private fun applyImageHeight() {
        val displayHeight = DisplayUtils.getScreenHeight()
        val params = imageView.layoutParams
        // For example, a screen height of 2000 px gives an image height of 1300 px. If the view
        // has no layout params yet, the height is left unchanged.
        params?.height = (displayHeight * 0.65f).toInt()
        // Reassigning the params is what makes the view request a new layout with the changed
        // height.
        imageView.layoutParams = params
    }

    private fun populateContent() {
        // Without a provider, nothing is loaded or bound and the progress bar keeps its layout
        // state.
        val contentProvider = Factory.contentProvider ?: return
        // A null URL skips both branches, leaving the progress bar as it is. An empty URL hides
        // it, and a non-empty URL hands the image, the bar and the true flag to the provider.
        contentProvider.getImageUrl(pageIndex)?.let { imageUrl ->
            if (imageUrl.isNotEmpty()) {
                contentProvider.loadImage(imageUrl, imageView, progressBar, true)
            } else {
                progressBar.visibility = View.GONE
            }
        }
        // Title and text are bound whatever happened with the image.
        contentProvider.bindTitle(pageIndex, titleTextView)
        contentProvider.bindText(pageIndex, textTextView)
    }
}
