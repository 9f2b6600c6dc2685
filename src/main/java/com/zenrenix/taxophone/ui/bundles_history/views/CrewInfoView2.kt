/*
 * A card view that pages through a crew's orders, with a status line and a page indicator above
 * the pager. setOrders stores the list, passes it to the adapter and collapses or sizes the pager.
 * updatePager rebinds the adapter and the page listener, which reports the id of the selected
 * order to the listener. The adapter is created only when the context is an AppCompatActivity, so
 * any method that reads pagerAdapter needs this view to be built with such a context.
 */
package com.zenrenix.taxophone.ui.bundles_history.views

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.transition.TransitionManager
import androidx.transition.ChangeBounds
import androidx.viewpager.widget.ViewPager
import app.chat.CrewPagerAdapter
import app.widget.OverScrollContainer
import com.google.android.material.tabs.TabLayout
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.special_transport_provider.models.JaldaToOrder
import com.zenrenix.taxophone.utils.animation_utils.ViewAnimationUtils
import com.zenrenix.taxophone.view.view.CustomViewPager
import com.zenrenix.taxophone.view.view.select_crew.CrewInfoView

class CrewInfoView2(context: Context) : OverScrollContainer(context) {

    interface CrewInfoListener {
        fun onOrderSelected(orderId: Long)
    }

    lateinit var statusTextView: TextView
    lateinit var ordersPager: CustomViewPager
    lateinit var ordersIndicator: TabLayout

    private lateinit var pagerAdapter: CrewPagerAdapter
    private var listener: CrewInfoListener? = null
    private var orders: List<JaldaToOrder>? = null
    private lateinit var pageChangeListener: ViewPager.OnPageChangeListener

    init {
        initViews()
    }

    private fun initViews() {
        // Inflating with attachToRoot set to true makes the layout's views children of this
        // container, so bindViews can find them right after.
        LayoutInflater.from(context).inflate(R.layout.layout_bundle_crew_info_view, this, true)
        bindViews()
        applyOverScrollMode(ordersPager)
        createPageChangeListener()
    }

    private fun bindViews() {
        statusTextView = findViewById(R.id.status)
        ordersPager = findViewById(R.id.pager)
        ordersIndicator = findViewById(R.id.indicator)
    }

    private fun animateRootView() {
        // The transition runs only while the view is on screen. Calls made before that just apply
        // the new values, without animation.
        if (isShown) {
            TransitionManager.beginDelayedTransition(findViewById<View>(R.id.root_view) as ViewGroup, ChangeBounds())
        }
    }

    private fun createPageChangeListener() {
        // Any other context leaves the lateinit pagerAdapter unset.
        if (context is AppCompatActivity) {
            val activity = context as AppCompatActivity
            pagerAdapter = CrewPagerAdapter(activity.supportFragmentManager)
        }

        pageChangeListener = object : ViewPager.OnPageChangeListener {

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                //without realization
            }

            override fun onPageScrollStateChanged(state: Int) {
                //without realization
            }

            // This fires only once updatePager has attached the listener. The size check skips
            // positions outside the stored list, such as position 2 when the last setOrders passed
            // two orders.
            override fun onPageSelected(position: Int) {
                // Reports the order shown on the newly selected page
                if (listener != null && position < orders!!.size) {
                    listener!!.onOrderSelected(orders!![position].id)
                }
            }
        }
    }

    fun setListener(listener: CrewInfoListener?) {
        this.listener = listener
    }

    fun setOrders(orders: List<JaldaToOrder>?) {
        // The list is kept so that page selection, selectOrder and isListChanged all use the same
        // list the adapter received.
        this.orders = orders
        pagerAdapter.setOrders(orders)

        // A null or empty list collapses the pager's height. Otherwise the pager switches to
        // wrap-content height, and requestLayout makes it measure again.
        if (orders.isNullOrEmpty()) {
            hideOrdersPager()
        } else {
            ViewAnimationUtils.setWrapContentHeight(ordersPager)
            ordersPager.requestLayout()
        }

        pagerAdapter.notifyDataSetChanged()
    }

    fun setSingleLine(isSingleLine: Boolean) {
        if (isSingleLine) {
            // setLines fixes the height at 1 or 2 lines and maxLines caps it. setSingleLine then
            // switches wrapping to match.
            statusTextView.setLines(1)
            statusTextView.maxLines = 1
        } else {
            statusTextView.setLines(2)
            statusTextView.maxLines = 2
        }
        statusTextView.setSingleLine(isSingleLine)
    }

    fun setStatusText(text: String?) {
        // The transition has to begin before the text changes, so that it records the bounds from
        // before the change.
        animateRootView()
        statusTextView.text = text
    }

    private fun hideOrdersPager() {
        ViewAnimationUtils.hideHeight(ordersPager)
    }

    public override fun onAttached() {
        // Entries may be null and are skipped. Every existing fragment is refreshed when the
        // container is attached.
        for (fragment in pagerAdapter.fragments) {
            fragment?.refresh()
        }
    }

    fun updatePager() {
        // This does nothing while orders is null, that is, before setOrders or after
        // setOrders(null).
        orders?.let { loadOrders ->
            pagerAdapter.clearFragments()
            pagerAdapter.setOrders(loadOrders)

            // With autoRefresh set to true, the indicator follows adapter changes, so it picks up
            // the adapter assigned below.
            ordersIndicator.setupWithViewPager(ordersPager, true)

            // Removing the listener before adding it keeps repeated updatePager calls from
            // registering it twice, which would report each selection twice.
            ordersPager.removeOnPageChangeListener(pageChangeListener)
            ordersPager.adapter = pagerAdapter
            ordersPager.addOnPageChangeListener(pageChangeListener)

            pagerAdapter.notifyDataSetChanged()
        }
    }

    /** Taps on the driver / car photos of the paged crew cards. */
    fun setImagesClickHandler(handler: CrewInfoView.CrewInfoListener?) {
        pagerAdapter.setListener(handler)
    }

    /** Turns the pager to the page of that order, when it is in the list. */
    fun selectOrder(orderId: Long) {
        // The index is -1 when orders is null or the id is absent, and then the page stays as it
        // is. For example, with ids [5, 9], selectOrder(9) turns to page 1.
        val index = orders?.indexOfFirst { it.id == orderId } ?: -1
        if (index >= 0) ordersPager.currentItem = index
    }

    /** True when the given orders differ (by id, in order) from the ones shown. */
    fun isListChanged(orders: List<JaldaToOrder>?): Boolean =
        this.orders?.map { it.id } != orders?.map { it.id }

    fun setIndicatorVisible(visible: Boolean) {
        animateRootView()
        // Posting defers the change to the indicator's message queue. INVISIBLE keeps the
        // indicator's space in the layout.
        ordersIndicator.post {
            ordersIndicator.visibility = if (visible) View.VISIBLE else View.INVISIBLE
        }
    }
}
