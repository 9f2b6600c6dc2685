/*
 * Binds a list of flagged news items into expandable cards in a RecyclerView. Each bind fills in
 * the title, a short date in the current locale and an optional picture loaded through Glide with
 * rounded top corners. It also sets an unread star and a WebView body, whose HTML is built from
 * the item text in one of three ways. The flagged field of each item holds the expanded state: a
 * click flips it for that item, clears it on every other flagged item and rebinds the changed
 * rows, so the arrow, the star and the body visibility all follow from it. Items and the listener
 * are supplied from outside, and init requests injection of the two lateinit fields before any
 * bind.
 */
package com.zenrenix.taxophone.ui.news

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.GranularRoundedCorners
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.news_provider.models.NewsItem
import com.zenrenix.taxophone.utils.BitmapUtils
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import com.zenrenix.taxophone.view.view.EllipsizedTextView
import app.language.LanguageManager
import app.log.AppLogger
import app.util3.DisplayUtils
import app.util3.StringUtils
import app.util3.SystemUtils
import app.util3.UrlLauncher
import news.wiring.FlaggedNewsItem
import app.ui.recyclerdecor.BaseListAdapter
import java.text.DateFormat
import java.util.regex.Matcher
import java.util.regex.Pattern
import javax.inject.Inject
import com.bumptech.glide.load.resource.bitmap.CenterCrop

internal class NewsAdapter(
    private val context: Context,
) : BaseListAdapter<NewsAdapter.NewsViewHolder>() {

    /**
     * Reapplied on every bind, so a recycled title view is always capped at two lines.
     */
    private val maxTitleLines = 2

    /**
     * A body with at least one angle-bracket tag is treated as markup and passed to
     * StringUtils.wrapHtml without linkifying.
     */
    private val tagRegex: Regex by lazy { Regex("<[^>]+>") }
    private val urlRegex: Regex by lazy { Regex("(https?\\S+)") }

    /**
     * Reading it before the injection call in init throws UninitializedPropertyAccessException; it
     * is used by the URL launches and the image listener.
     */
    lateinit var loggingProvider : AppLogger
        @Inject set

    /**
     * Supplies the locale for the short date format built on each bind.
     */
    lateinit var localeProvider : LanguageManager
        @Inject set

    /**
     * Used as the format string in the linkified branch, with the linkified body as its single
     * argument; trimIndent strips the common indentation once, at construction.
     */
    private val htmlWrapper: String
    private val imageWidth: Int
    private val imageHeight: Int
    private val imageTransform: RequestOptions

    /**
     * Null until setItems is called; getItemCount then reports 0.
     */
    private var items: List<FlaggedNewsItem>? = null
    private var listener: NewsActionListener? = null

    init {
        htmlWrapper = StringUtils.getHtmlTemplate().trimIndent()
        // Runs in init, so both lateinit fields are requested before the first bind or click can
        // read them.
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
        // Glide decodes each picture at full screen width by the dimension height, then applies
        // centre crop and corner rounding.
        imageWidth = DisplayUtils.getScreenWidth()
        imageHeight = computeImageHeight()
        val radius = computeImageRadius()
        // Only the top corners of the picture are rounded
        imageTransform = RequestOptions().transform(CenterCrop(), GranularRoundedCorners(radius, radius, 0f, 0f))
    }

    /**
     * getDimension returns the resource already scaled to pixels for the display density.
     */
    private fun computeImageRadius(): Float {
        return context.resources.getDimension(R.dimen.news_item_image_radius)
    }

    private fun computeImageHeight(): Int {
        return context.resources.getDimension(R.dimen.news_item_image_height).toInt()
    }

    /**
     * Routes link taps by URL prefix to UrlLauncher and returns true so the WebView does not
     * navigate itself; a null or empty URL returns false.
     */
    private fun createWebViewClient(): WebViewClient {
        return object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
                if (url == null || url.isEmpty()) {
                    return false
                }

                when {
                    url.startsWith("tel:") -> {
                        UrlLauncher.openTel(context, url)
                        return true
                    }

                    url.startsWith("mailto") -> {
                        UrlLauncher.sendMail(context, url)
                        return true
                    }

                    url.startsWith("callto:") -> {
                        UrlLauncher.openCallto(context, url, loggingProvider)
                        return true
                    }

                    url.startsWith("intent") || url.startsWith("market") -> {
                        UrlLauncher.openIntentUri(context, url, loggingProvider)
                        return true
                    }

                    // The prefix test covers both http and https.
                    url.startsWith("http") -> {
                        UrlLauncher.openHttpLink(context, url, loggingProvider)
                        return true
                    }
                }

                // Any other scheme falls through to false, and the WebView loads it on its own.
                return false
            }
        }
    }

    // Wraps every distinct plain URL found in the text into an anchor tag
    private fun linkifyUrls(html: String): String {
        val pattern: Pattern =
            Pattern.compile(
                "(?:^|[\\W])((ht|f)tp(s?):\\/\\/|www\\.)(([\\w\\-]+\\.){1,}?([\\w\\-.~]+\\/?)*[\\p{Alnum}.,%_=?&#\\-+()\\[\\]\\*\$~@!:/{};']*)",
                Pattern.CASE_INSENSITIVE or Pattern.MULTILINE or Pattern.DOTALL
            )
        val urlMatcher: Matcher = pattern.matcher(html)
        val originalUrls = mutableListOf<String>()

        while (urlMatcher.find()) {
            val foundUrl: String =
                html.substring(urlMatcher.start(1), urlMatcher.end())

            // Keeping each URL once matters because replace already rewrites every occurrence; a
            // second pass would nest anchors.
            if (!originalUrls.contains(foundUrl)) {
                originalUrls.add(foundUrl)
            }
        }

        // When no URL is found, the input is returned unchanged.
        if (originalUrls.isNotEmpty()) {
            var result = html

            for (url in originalUrls) {
                var linkUrl = url
                result = result.replace(linkUrl, "<a href=\"" + linkUrl + "\">" + linkUrl + "</a>")
            }

            return result
        }

        return html
    }

    /**
     * The listener is created per bind and captures its holder. Both callbacks hide the progress
     * bar, and a failure also hides the image. Returning false lets Glide still update the target
     * itself.
     */
    private fun createImageListener(holder: NewsViewHolder): RequestListener<Bitmap> {
        return object : RequestListener<Bitmap> {
            override fun onLoadFailed(
                e: GlideException?,
                model: Any?,
                target: Target<Bitmap>,
                isFirstResource: Boolean,
            ): Boolean {
                holder.imageView.visibility = View.GONE
                holder.newsItemImageProgressBar.visibility = View.GONE
                return false
            }

            override fun onResourceReady(
                resource: Bitmap,
                model: Any,
                target: Target<Bitmap>?,
                dataSource: DataSource,
                isFirstResource: Boolean,
            ): Boolean {
                try {
                    holder.imageView.visibility = View.VISIBLE
                    holder.newsItemImageProgressBar.visibility = View.GONE
                } catch (e: Exception) {
                    // A failure while changing visibility is logged instead of escaping from the
                    // Glide callback.
                    loggingProvider.logException(e)
                }
                return false
            }
        }
    }

    class NewsViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        @JvmField
        val rootView: View = itemView.findViewById(R.id.root_view)

        @JvmField
        val imageView: ImageView = itemView.findViewById(R.id.news_item_image)

        @JvmField
        val dateView: TextView = itemView.findViewById(R.id.news_item_date)

        @JvmField
        val titleView: EllipsizedTextView = itemView.findViewById(R.id.news_item_title)

        @JvmField
        val bodyView: WebView = itemView.findViewById(R.id.web_view)

        @JvmField
        val unreadImageView: ImageView = itemView.findViewById(R.id.news_item_unread)

        @JvmField
        val expandButton: ImageView = itemView.findViewById(R.id.news_item_open)

        @JvmField
        val newsItemImageProgressBar: ProgressBar =
            itemView.findViewById(R.id.news_item_image_wait_bar)

        @JvmField
        val clickableArea0: View = itemView.findViewById(R.id.news_item_clickable_0)

        @JvmField
        val clickableArea1: View = itemView.findViewById(R.id.news_item_clickable_1)
    }

    fun getListener(): NewsActionListener? {
        return listener
    }

    /**
     * attachToRoot is false because RecyclerView attaches the row itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NewsViewHolder {
        val itemView: View = LayoutInflater.from(parent.context).inflate(
            R.layout.list_item_news_actions,
            parent, false
        )
        return NewsViewHolder(itemView)
    }

    fun setListener(listener: NewsActionListener?) {
        this.listener = listener
    }

    /**
     * No notify method is called here, and clicks later mutate the flagged fields of this same
     * list object.
     */
    fun setItems(items: List<FlaggedNewsItem>?) {
        this.items = items
    }

    override fun getItemCount(): Int {
        return items?.size ?: 0
    }

    override fun onBindViewHolder(holder: NewsViewHolder, position: Int) {
        // The non-null assertion holds in normal use, since getItemCount returns 0 while items is
        // null.
        val currentItem: FlaggedNewsItem = items!![position]

        bindClick(holder.rootView, position)

        holder.titleView.text = currentItem.header
        holder.titleView.maxLines = maxTitleLines

        if (currentItem.pictureUrl.isNullOrEmpty()) {
            // Clearing cancels any pending load started for this recycled view by an earlier item,
            // so it cannot land on a card without a picture.
            Glide.with(context).clear(holder.imageView)
            holder.newsItemImageProgressBar.visibility = View.GONE
            holder.imageView.visibility = View.GONE
        } else {
            // INVISIBLE keeps the image's layout space while the spinner shows; the listener makes
            // it visible when the bitmap arrives.
            holder.imageView.visibility = View.INVISIBLE

            holder.newsItemImageProgressBar.visibility = View.VISIBLE

            // Removes the previous item's bitmap so a recycled card does not show it during the
            // load.
            holder.imageView.setImageBitmap(null)

            Glide
                .with(context)
                .asBitmap()
                .diskCacheStrategy(DiskCacheStrategy.NONE)
                .load(currentItem.pictureUrl)
                .override(imageWidth, imageHeight)
                .apply(imageTransform)
                .listener(createImageListener(holder))
                .into(holder.imageView)
        }

        // The format is built per bind, so a locale change shows up at the next bind.
        val format: DateFormat = DateFormat.getDateInstance(
            DateFormat.SHORT,
            localeProvider.currentLocale
        )

        if (currentItem.createTime != null) {
            val date: CharSequence = format.format(currentItem.createTime)
            holder.dateView.text = date
        } else {
            holder.dateView.text = null
        }

        holder.dateView.visibility = View.VISIBLE

        if (currentItem.body.isNullOrEmpty()) {
            // Without a body there is nothing to expand, so the arrow is hidden. The click
            // listeners set on a previous bind of this holder are removed.
            holder.expandButton.setImageBitmap(null)
            holder.expandButton.visibility = View.GONE
            holder.clickableArea0.setOnClickListener(null)
            holder.clickableArea1.setOnClickListener(null)
        } else {
            // A 180-degree rotation points the arrow the other way for an expanded item.
            holder.expandButton.rotation = if (currentItem.flagged) 180f else 0f
            holder.expandButton.visibility = View.VISIBLE
            holder.expandButton.setImageResource(R.drawable.ic_arrow)

            // Toggles this item and collapses every other expanded one
            val clickListener: View.OnClickListener = View.OnClickListener {
                // The listener is told only on the collapsed-to-expanded transition, before the
                // flag flips.
                if (!currentItem.flagged) {
                    listener?.onNewsItemAction(position, currentItem)
                }

                // Rows are matched by itemId. With A flagged, B and C, a click on C clears A and
                // rebinds row 0, then sets C and rebinds row 2; B is left alone.
                items?.forEachIndexed { index, item ->
                    if (item.itemId != currentItem.itemId) {
                        if (item.flagged) {
                            item.flagged = false
                            notifyItemChanged(index)
                        }
                    } else {
                        currentItem.flagged = !currentItem.flagged
                        notifyItemChanged(index)
                    }
                }
            }

            holder.clickableArea0.setOnClickListener(clickListener)
            holder.clickableArea1.setOnClickListener(clickListener)
        }

        // The accent star shows only while the item is unread and collapsed.
        if (!currentItem.isWasRead && !currentItem.flagged) {
            holder.unreadImageView.setImageDrawable(
                BitmapUtils.createAccentTintedDrawable(
                    context,
                    R.drawable.ic_multi_star
                )
            )
            holder.unreadImageView.visibility = View.VISIBLE
        } else {
            holder.unreadImageView.setImageDrawable(null)
            holder.unreadImageView.visibility = View.GONE
        }

        // Markup is shown as is, plain text with links gets the HTML wrapper, other plain text only a font color
        currentItem.body?.let { body ->
            if (tagRegex.containsMatchIn(body)) {
                val text: String = StringUtils.wrapHtml(currentItem.body)
                // White with an alpha of 1 out of 255 gives a nearly transparent background, so
                // the card shows through.
                holder.bodyView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                holder.bodyView.settings.defaultFontSize = 12
                holder.bodyView.settings.standardFontFamily = "Roboto-Regular"
                // A null base URL and history URL; the string is loaded as UTF-8 HTML.
                holder.bodyView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
                holder.bodyView.webChromeClient = WebChromeClient()
                holder.bodyView.webViewClient = createWebViewClient()
            } else if (!body.contains(urlRegex)) {

                val linkColor: String =
                    if (!SystemUtils.isDarkThemeActive()) "#333333" else "#BDBDBD"

                val text =
                    "<font color='" + linkColor + "'>" + currentItem.body + "</font>"

                holder.bodyView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                holder.bodyView.settings.defaultFontSize = 12
                holder.bodyView.settings.standardFontFamily = "Roboto-Regular"
                holder.bodyView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
            } else {
                // Inline colors are adjusted first, then plain URLs become anchors, and the result
                // fills the template.
                val text = String.format(
                    htmlWrapper,
                    linkifyUrls(StringUtils.adjustInlineColors(currentItem.body))
                )
                holder.bodyView.setBackgroundColor(Color.argb(1, 255, 255, 255))
                holder.bodyView.settings.defaultFontSize = 12
                holder.bodyView.settings.standardFontFamily = "Roboto-Regular"
                holder.bodyView.loadDataWithBaseURL(null, text, "text/html", "utf-8", null)
                holder.bodyView.webChromeClient = WebChromeClient()
                holder.bodyView.webViewClient = createWebViewClient()
            }
        }

        // Height fitting runs for every item, including collapsed ones and those with no body; the
        // body is then shown only while flagged is true.
        ViewAnimationUtils.fitHeightToContent(holder.bodyView)
        holder.bodyView.visibility = if (currentItem.flagged) View.VISIBLE else View.GONE
    }

    /**
     * Receives the row position and the item at the moment a collapsed item is expanded.
     */
    interface NewsActionListener {
        fun onNewsItemAction(position: Int, newsItem: NewsItem)
    }
}
