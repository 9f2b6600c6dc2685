/*
 * Implements the guides screen as an over-scroll container holding a pager, a dot indicator, a
 * dismiss label and a next button. Its views are inflated and bound in the constructor, so the
 * setters can run right after creation. The presenter supplies the page content loader, the
 * fragment manager and the page count, plus handlers for dismiss, next and reaching the last page.
 */
package com.zenrenix.taxophone.ui.guides

import adapters.GuidesPagerAdapter
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.utils.BitmapUtils
import app.widget.OverScrollContainer

class GuidesView2 constructor(
        context: Context
) : OverScrollContainer(context), GuidesScreen {

    lateinit var guidesDots: TabLayout
    lateinit var guidesPager: ViewPager
    lateinit var dismissView: TextView
    lateinit var nextImage: ImageView

    init {
        initViews()
    }

    /**
     * The layout is inflated straight into this container, then views are bound, then over-scroll
     * is applied to the bound pager.
     */
    private fun initViews() {
        LayoutInflater.from(context)
                .inflate(R.layout.layout_guides_view, this, true)
        bindViews()

        applyOverScrollMode(guidesPager)
    }

    private fun bindViews() {
        guidesDots = findViewById(R.id.guides_dots)
        guidesPager = findViewById(R.id.guides_pager)
        dismissView = findViewById(R.id.guides_close)
        nextImage = findViewById(R.id.guides_next)
    }

    /**
     * The click handler gets the page index current at tap time, so the presenter decides whether
     * to advance or close.
     */
    override fun setNextButton(hasGuides: Boolean, clickHandler: (Int) -> Unit) {
        if (hasGuides) {
            nextImage.setOnClickListener { (clickHandler(guidesPager.currentItem)) }
            val drawable = BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_back_to_history, R.color.white)
            nextImage.setImageDrawable(drawable)
            nextImage.visibility = View.VISIBLE
        } else nextImage.visibility = View.GONE
    }

    override fun setScrollHandler(scrollHandler: () -> Unit) {
        guidesPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {

            override fun onPageScrollStateChanged(state: Int) {
            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
            }

            // The handler fires each time the last page is selected, e.g. with 4 pages on position
            // 3, including after returning to it; there is nothing to compare without an adapter.
            override fun onPageSelected(position: Int) {
                guidesPager.adapter?.let {
                    if (position == it.count - 1)
                        scrollHandler()
                }
            }
        })
    }

    override fun setupPager(
            loader: GuidesScreen.GuideContentView,
            fragmentManager: FragmentManager, items: Int
    ) {
        // The dots are linked before the adapter is set; with auto-refresh on, they follow adapter
        // changes.
        guidesDots.setupWithViewPager(guidesPager, true)
        val adapter = GuidesPagerAdapter(loader, fragmentManager, items)
        guidesPager.adapter = adapter
    }

    override fun onAttached() {
    }

    override fun setDismissButton(clickHandler: () -> Unit) {
        // The label and tinted end icon are set from resources each call, and the click runs the
        // handler directly.
        dismissView.setText(R.string.email_informing_available_dialog_negative)
        val drawable = BitmapUtils.tintDrawableWithColor(context, R.drawable.ic_guides_done, R.color.guides_close_color)
        dismissView.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null)
        dismissView.setOnClickListener { clickHandler() }
    }

    /**
     * The presenter calls this only below the last page; ViewPager clamps an index past the end
     * anyway.
     */
    override fun next() {
        val current = guidesPager.currentItem
        guidesPager.currentItem = current + 1
    }

}
