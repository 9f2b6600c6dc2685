/*
 * The two nested interfaces are the two directions of one screen. The presenter calls View to draw
 * the orders, the loading state, the crew, the agreement and the drawer. The view calls Presenter
 * when it is ready and when the drawer should close.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.graphics.Bitmap

/**
 * The flow-driven orders screen: what the presenter draws on its view and what the view asks of
 * its presenter.
 */
interface OrdersHistoryContract {

    interface View {
        val isDetailInfoDrawerOpen: Boolean

        fun setOrdersList(orders: List<*>)

        fun setLoading(loading: Boolean)

        /** The crew of the order (or, when no crew is known, the order state read instead). */
        fun setCrewInfo(crewInfo: Any?)

        fun stopCarTracker()

        fun showAgreement(agreement: Bitmap?)

        fun setPreOrderFrameVisibility(visible: Boolean)

        fun showOrderNumber(number: String?, title: String)

        fun closeDrawer(animate: Boolean)
    }

    interface Presenter {
        fun viewIsReady()

        fun onViewSubscribeOut()

        fun closeDetailInfoDrawer()
    }
}
