/*
 * Supplies the content and behaviour of the guides pager: titles, texts and image URLs come from
 * the injected cache manager, and images are loaded with Glide. Images load from bundled assets
 * when a matching asset exists; otherwise they load from the network, with a bundled fallback on
 * error. bindView must run before bind; bind gives the screen the page binder, page count and
 * button handlers. Closing goes back through the listener, and opening, closing and reaching the
 * last page are logged as analytics events.
 */
package com.zenrenix.taxophone.ui.guides

import analytics.AnalyticsTracker
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.cache.CacheManager
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import app.util3.DisplayUtils
import javax.inject.Inject
import app.log.AppLogger
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import app.analytics2.AnalyticsScreens

class GuidesPresenter(private val context: Context) : GuidesView {

    @Inject
    lateinit var guidesProvider: CacheManager
    @Inject
    lateinit var analyticsProvider: AnalyticsTracker
    @Inject
    lateinit var loggingProvider: AppLogger
    /**
     * Always false here, so loadImage uses the URL unchanged.
     */
    private val testMode: Boolean = false
    /**
     * Stays UNKNOWN until the host sets it; trackOpen treats UNKNOWN like a manual open.
     */
    private var guideMode: GuidesView.GuideMode = GuidesView.GuideMode.UNKNOWN

    override fun getMode(): GuidesView.GuideMode = guideMode

    override fun setMode(mode: GuidesView.GuideMode) {
        guideMode = mode
    }
    private var attached: Boolean = false
    private lateinit var view: GuidesScreen
    private var guidesCallback: GuidesView.GuidesCallback? = null

    override fun getListener(): GuidesView.GuidesCallback? = guidesCallback

    override fun setListener(listener: GuidesView.GuidesCallback?) {
        guidesCallback = listener
    }

    /**
     * Images are decoded at full screen width and 65% of screen height, e.g. a 1080×2000 screen
     * gives 1080×1300.
     */
    private val imageWidth: Int = DisplayUtils.getScreenWidth()
    private val imageHeight: Int = (DisplayUtils.getScreenHeight() * 0.65f).toInt()

    /**
     * The binder is created before the init block injects dependencies, which works only because
     * its methods read guidesProvider when called, not when the binder is created.
     */
    private val pageBinder: GuidesScreen.GuideContentView = createPageBinder()

    init {
        injectDependencies()
    }

    private fun createPageBinder(): GuidesScreen.GuideContentView = object : GuidesScreen.GuideContentView {
        // A position with no entry leaves the title empty.
        override fun bindTitle(position: Int, title: TextView) {
            val guides = guidesProvider.getEntryAt(position)
            title.text = guides?.title
        }

        override fun getImageUrl(position: Int): String? =
            guidesProvider.getEntryAt(position)?.imageUrl

        override fun bindText(position: Int, text: TextView) {
            val guides = guidesProvider.getEntryAt(position)
            text.text = guides?.text
        }

        override fun loadImage(
            url: String,
            imageView: ImageView,
            progress: ProgressBar,
            hideProgress: Boolean
        ) {
            val targetUrl = if (testMode && url.isNotEmpty())
                url.replace("assets.staging-a.example", "assets-staging.example")
            else
                url

            // The spinner is shown at the start of every load and hidden by the request listeners.
            progress.visibility = View.VISIBLE

            // Bundled assets are preferred; otherwise the network image falls back to the bundled one
            val hasAsset = guidesProvider.isAssetPresent(
                guidesProvider.getCacheKey(targetUrl), context.assets
            )
            // The asset request hides the spinner only when hideProgress is true and skips the
            // disk cache, since the data is already local.
            val request = if (hasAsset) {
                Glide.with(context)
                    .load(
                        Uri.parse(
                            guidesProvider.getAssetUrl(
                                guidesProvider.getCacheKey(targetUrl)
                            )
                        )
                    )
                    .listener(newLoadListener(hideProgress, progress))
                    .diskCacheStrategy(DiskCacheStrategy.NONE)
            } else {
                // Network images are disk-cached as raw data; on failure the error request loads
                // the bundled fallback, and both requests hide the spinner.
                Glide.with(context)
                    .load(targetUrl)
                    .error(
                        Glide.with(context)
                            .load(buildFallbackUri(targetUrl))
                            .diskCacheStrategy(DiskCacheStrategy.NONE)
                            .listener(newPlaceholderListener(progress))
                    )
                    .diskCacheStrategy(DiskCacheStrategy.DATA)
                    .listener(newPlaceholderListener(progress))
            }.placeholder(
                ColorDrawable(ContextCompat.getColor(context, R.color.black))
            )

            // The memory cache is skipped, so each bind decodes the image again at the capped
            // size.
            request
                .skipMemoryCache(true)
                .override(imageWidth, imageHeight)
                .into(imageView)
        }

        // Maps the network URL to a resource name, then to a cache key, then to an asset URL,
        // using the shared CacheManager instance rather than the injected one.
        private fun buildFallbackUri(httpUrl: String): Uri {
            val resourceName = CacheManager.getInstance().getResourceName(httpUrl)
            val manager = CacheManager.getInstance()
            return Uri.parse(manager.getAssetUrl(manager.getCacheKey(resourceName)))
        }
    }

    /**
     * Hides the spinner whether the load fails or succeeds; returning false lets Glide still set
     * the resource or the error drawable on the target.
     */
    private fun newPlaceholderListener(bar: ProgressBar): RequestListener<Drawable> =
        object : RequestListener<Drawable> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Drawable>,
                isFirstResource: Boolean
            ): Boolean {
                bar.visibility = View.GONE
                return false
            }

            override fun onResourceReady(
                resource: Drawable,
                model: Any,
                target: Target<Drawable>,
                dataSource: DataSource,
                isFirstResource: Boolean
            ): Boolean {
                bar.visibility = View.GONE
                return false
            }
        }

    /**
     * The progress flag decides whether this listener hides the spinner; when it is false the
     * spinner stays visible after the load.
     */
    private fun newLoadListener(
        progress: Boolean,
        bar: ProgressBar
    ): RequestListener<Drawable> = object : RequestListener<Drawable> {
        override fun onLoadFailed(
            e: GlideException?,
            model: Any?,
            target: Target<Drawable>,
            isFirstResource: Boolean
        ): Boolean {
            if (progress) bar.visibility = View.GONE
            return false
        }

        override fun onResourceReady(
            resource: Drawable,
            model: Any,
            target: Target<Drawable>,
            dataSource: DataSource,
            isFirstResource: Boolean
        ): Boolean {
            // A failure while hiding the spinner is logged and not rethrown, so the image is still
            // delivered.
            try {
                if (progress) bar.visibility = View.GONE
            } catch (e: Exception) {
                loggingProvider.logException(e)
            }
            return false
        }
    }

    /**
     * The host activity calls this on every resume, so the guides are marked as shown each time
     * the screen comes back.
     */
    override fun reload() {
        guidesProvider.markGuidesShown()
    }

    override fun stop() {}

    override fun setActive(active: Boolean) {
        this.attached = active
    }

    override fun trackOpen() {
        val eventName = if (guideMode == GuidesView.GuideMode.AUTO)
            "on_guides_auto_open"
        else
            "on_guides_manually_open"
        analyticsProvider.logEventWithBundle(eventName, Bundle())
    }

    override fun bindView(view: GuidesScreen) {
        this.view = view
    }

    /**
     * The pager, dismiss and next buttons are set up only when a listener exists, because the
     * fragment manager comes from it; the scroll handler is always installed.
     */
    override fun bind() {
        guidesCallback?.let {
            view.setupPager(pageBinder, it.getManager(), guidesProvider.getAllEntries().size)

            view.setDismissButton(dismissAction())

            val pageClickHandler = pageClickHandler()

            // With no entries the next button is hidden.
            val hasGuides = guidesProvider.getAllEntries().size > 0
            view.setNextButton(hasGuides, pageClickHandler)
        }

        view.setScrollHandler(scrollEndAction())
    }

    /**
     * Advances unless on the last page, e.g. with 3 entries positions 0 and 1 advance and position
     * 2 closes; this close does not log on_guides_closed.
     */
    private fun pageClickHandler(): (Int) -> Unit = { position: Int ->
        if (position < guidesProvider.getAllEntries().size - 1) view.next() else guidesCallback?.onGuidesClosed()
    }

    private fun scrollEndAction(): () -> Unit = {
        analyticsProvider.logEventWithBundle("on_guides_scroll_to_end", Bundle())
    }

    /**
     * The close callback runs first, then the event is logged.
     */
    private fun dismissAction(): () -> Unit = {
        guidesCallback?.onGuidesClosed()
        analyticsProvider.logEventWithBundle("on_guides_closed", Bundle())
    }

    override fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) {
        analyticsProvider.logCurrentScreen(activity, AnalyticsScreens.GUIDES, clazz, Bundle())
    }

}
