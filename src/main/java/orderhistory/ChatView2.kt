/*
 * Wraps a ChatView, inflated from orders_history_chat_view, that is put into HISTORY mode during
 * construction. historyItem must be set before the view is attached. On attach, a non-null item is
 * handed to the chat view, which is then made visible and told it is attached. A null item leaves
 * the chat view untouched. Every detach hides it.
 */
package orderhistory

import android.content.Context
import android.view.LayoutInflater
import app.widget.OverScrollContainer
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.view.view.AccelerationView
import com.zenrenix.taxophone.view.view.select_crew.ChatView

class ChatView2(context: Context) : OverScrollContainer(context) {
    lateinit var chatView: ChatView

    var historyItem: OrdersHistoryItem? = null

    init {
        initViews()
    }

    private fun initViews() {
        LayoutInflater.from(context)
            .inflate(R.layout.orders_history_chat_view, this, true)
        bindChatView()
        applyHistoryMode()
    }

    private fun applyHistoryMode() {
        chatView.setWorkMode(ChatView.WorkMode.HISTORY)
    }

    private fun bindChatView() {
        chatView = findViewById(R.id.chat_view)
    }

    override fun updateView() {}
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (historyItem != null) {
            chatView.setHistoryItem(historyItem)
            chatView.setDisplayState(AccelerationView.DisplayState.VISIBLE)
            chatView.onAttached()
        }
    }

    override fun onDetachedFromWindow() {
        chatView.setDisplayState(AccelerationView.DisplayState.HIDDEN)
        super.onDetachedFromWindow()
    }

    /**
     * Can be called right after construction, because chatView is bound in init.
     */
    fun setChatListener(listener: ChatView.ChatListener?) {
        chatView.setListener(listener)
    }
}
