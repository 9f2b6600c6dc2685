/*
 * Shows tariff content either as plain text whose https links can be tapped or as HTML in a
 * WebView. Each display method hides the other view. Construction inflates the layout and binds
 * both views, so the lateinit fields are ready before showText or loadHtml runs. Link taps and the
 * top bar's back action go to callbacks supplied by the caller.
 */
package app.ui.tariffs

import android.annotation.SuppressLint
import android.content.Context
import android.os.Build
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView

import address.model.ButtonStyle

import app.util3.StringUtils

import app.widget.OverScrollContainer

import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback

class TariffsView(context: Context) : OverScrollContainer(context), TopBarHandler {

	/**
	 * Both views are assigned in bindViews during construction; reading them before that throws.
	 */
	lateinit var tariffsTextView: TextView
	lateinit var tariffsWebView: WebView

	init {
		initView()
	}

	override fun showText(text: String?, worker: BaseActivity.VoidCallback) {
		tariffsTextView.apply {
			highlightColor = ContextCompat.getColor(this@TariffsView.context, R.color.hyperlink_highlight_color)

			setText(
				/* text = */ linkify(text, worker),
				/* type = */ TextView.BufferType.SPANNABLE,
			)

			// Without LinkMovementMethod the ClickableSpans would be drawn but would never receive
			// taps.
			movementMethod = LinkMovementMethod.getInstance()
		}

		tariffsWebView.visibility = GONE
	}

	@SuppressLint("SetJavaScriptEnabled")
	override fun loadHtml(html: String, chrome: WebChromeClient, webViewClient: WebViewClient) {
		with(tariffsWebView) {
			settings.javaScriptEnabled = true
			settings.domStorageEnabled = true
			settings.builtInZoomControls = true
			settings.displayZoomControls = false
			settings.useWideViewPort = true
			settings.cacheMode = WebSettings.LOAD_NO_CACHE
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				settings.safeBrowsingEnabled = false
			}
			// Scale 0 leaves the starting zoom to WebView's default.
			setInitialScale(0)
			setWebChromeClient(chrome)
			setWebViewClient(webViewClient)
			// Base URL and history URL are null, and the HTML passes through StringUtils.wrapHtml
			// before loading.
			loadDataWithBaseURL(null, StringUtils.wrapHtml(html), "text/html", "utf-8", null)
			visibility = VISIBLE
		}

		tariffsTextView.visibility = GONE
	}

	override fun onAttached() {}

	override fun setupTopBar(topBarView: TopBarView, callback: Callback?) {
		topBarView.apply {
			setShouldShowTitle(true)
			setBackButtonState(true, false)
			applyTitleStyle()
			setBackgroundType(ButtonStyle.WHITE)
			setBackBackgroundType(ButtonStyle.WHITE)
			setClickListener { view -> callback?.call() }
			setTitle(getContext().getString(R.string.menu_item_tariffs))
			onAttached()
		}
	}

	private fun initView() {
		// The layout is inflated without attaching, then added to this container explicitly.
		addView(LayoutInflater.from(context).inflate(R.layout.layout_tariffs_view, this, false))

		bindViews()
	}

	// Makes every word of the text that starts with "https://" clickable.
	private fun linkify(text: String?, worker: BaseActivity.VoidCallback): SpannableString {
		if (text.isNullOrEmpty()) return SpannableString("")

		val string = SpannableString(text)

		// The split happens at each single whitespace character, so runs of spaces give empty
		// tokens, which the prefix check skips.
		for (url in Regex("\\s").split(text, 0)) {
			if (url.startsWith("https://")) {
				val clickableSpan = object : ClickableSpan() {
					override fun onClick(view: View) {
						StringUtils.openUrl(context.applicationContext, url, worker)
					}

					override fun updateDrawState(ds: TextPaint) {
						context?.let {
							// Calling super applies the standard link look first, and then the
							// color is replaced with hyperlink_color.
							super.updateDrawState(ds)
							ds.color = ContextCompat.getColor(it, R.color.hyperlink_color)
						}
					}
				}
				val startIndex = text.indexOf(url)
				string.setSpan(
					/* what = */ clickableSpan,
					/* start = */ startIndex,
					/* end = */ startIndex + url.trim().length,
					/* flags = */ Spannable.SPAN_EXCLUSIVE_EXCLUSIVE,
				)
			}
		}
		return string
	}

	private fun bindViews() {
		tariffsTextView = findViewById(R.id.tariffs_content)
		tariffsWebView = findViewById(R.id.tariffs_web_view)
	}
}
