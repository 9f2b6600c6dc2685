/*
 * Displays a row for downloading an agreement, with a title, an icon and a progress bar, and
 * passes taps to an AgreementListener. A tap on the title or the icon goes through
 * requestDownload, which sends one request and then ignores further taps while locked is set. The
 * host ends the download state by calling setDownloading(false), which shows the icon again and
 * clears the lock. Texts and click handlers are applied in onAttached, not at construction.
 */
package com.zenrenix.taxophone.ui.orders_history.views

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils

import app.widget.OverScrollContainer

class AgreementView(context: Context, attrs: AttributeSet?) : OverScrollContainer(context, attrs) {

    lateinit var downloadOfferTextView: TextView
    lateinit var downloadOfferImageView: ImageView
    lateinit var downloadOfferProgressBar: ProgressBar
    /**
     * Set from the first accepted tap until setDownloading(false). While it is true, taps are
     * dropped. It is public and writable, so outside code can also change it.
     */
    var locked = false

    var listener: AgreementListener? = null

    init {
        initView()
    }

    /**
     * The title text, the tinted icon, the click handlers and the visibility are set only here.
     * Until this runs, the views show whatever the inflated layout defines.
     */
    public override fun onAttached() {
        setupListeners()
    }

    private fun initView() {
        LayoutInflater.from(context).inflate(R.layout.orders_history_agreement_view, this, true)
        bindViews()
    }

    private fun bindViews() {
        downloadOfferTextView = findViewById(R.id.transporter_partner_info_offer_title)
        downloadOfferImageView = findViewById(R.id.transporter_partner_info_offer_icon)
        downloadOfferProgressBar = findViewById(R.id.transporter_partner_info_offer_progress)
    }

    private fun setupListeners() {
        downloadOfferTextView.text = context.getText(R.string.download_agreement_title)
        downloadOfferImageView.setImageDrawable(
            BitmapUtils.createStateSelector(
                context, R.drawable.ic_transporter_partner_info_offer,
                R.color.auth_view_toolbar_action_color, R.color.secondary_text_color
            )
        )

        downloadOfferImageView.setOnClickListener { requestDownload() }
        downloadOfferTextView.setOnClickListener { requestDownload() }

        downloadOfferTextView.visibility = View.VISIBLE
        downloadOfferImageView.visibility = View.VISIBLE
    }

    /**
     * The lock is set before the listener is called, so a second tap made during the callback is
     * ignored. If listener is null, the view still enters the loading state and stays locked until
     * setDownloading(false) is called.
     */
    private fun requestDownload() {
        if (!locked) {
            locked = true
            setDownloading(true)
            listener?.onDownloadRequested()
        }
    }

    /**
     * INVISIBLE keeps the icon's space in the layout while the spinner shows. The lock follows the
     * loading flag in both directions.
     */
    fun setDownloading(loading: Boolean) {
        if (loading) {
            locked = true
            downloadOfferImageView.visibility = View.INVISIBLE
            downloadOfferProgressBar.visibility = View.VISIBLE
        } else {
            downloadOfferImageView.visibility = View.VISIBLE
            downloadOfferProgressBar.visibility = View.GONE
            locked = false
        }
    }

    interface AgreementListener {
        fun onDownloadRequested()
    }

}
