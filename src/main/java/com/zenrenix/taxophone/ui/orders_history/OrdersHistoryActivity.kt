/*
 * Hosts every orders-history screen in one activity and switches between them by setting an
 * OrdersHistoryScreen filter on the injected presenter and then asking it to redraw. onCreate
 * wires the layout, injects the presenter and details view, attaches that view into the content
 * container, and starts on the list or, when the START_MODE extra is true, on a single order's
 * details. Back presses walk the filter up a fixed hierarchy and close the activity only from its
 * top screen. The companion-held finish callback set by start is invoked and cleared whenever the
 * activity closes through back, onClose or openMainScreen.
 */
package com.zenrenix.taxophone.ui.orders_history

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatDelegate
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.provider.orders_history_provider.models.OrdersHistoryItem
import com.zenrenix.taxophone.ui.media_viewer.MediaViewerActivity
import com.zenrenix.taxophone.view.activities.MainActivity
import com.zenrenix.taxophone.view.activities.base.BaseActivity
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.startup.SessionDataLoader
import app.orderhistory2.FiscalOptionsDialog
import app.orderhistory2.OrderHistoryOptionsDialog
import addressmap.MarkerIconFactory
import app.di.OrdersHistoryInjectorFactory
import app.injection.OrdersHistoryModule
import evmevio.OrdersHistoryScreen
import app.dialog2.MessageDialog.DialogBuilder as MessageDialogBuilder
import app.analytics2.AnalyticsScreens
import javax.inject.Inject

/**
 * @see OrdersHistoryView
 * @see OrdersHistoryDetailsView
 */
class OrdersHistoryActivity : BaseActivity2(), Callback, OrdersHistoryView.OrdersHistoryListener {

    /**
     * Callback type accepted by start and passed on to the media viewer; in this class its call()
     * runs when the activity closes, and the reference is then cleared.
     */
    interface FinishCallback : BaseActivity.VoidCallback

    // экран открыт сразу на деталях заказа
    private var startMode: Boolean = false

    /**
     * Assigned in initViews, so getRootView and the feedback overlay methods must not run before
     * onCreate has called it.
     */
    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup
    lateinit var feedbackBackground: View
    lateinit var feedbackSendBar: ProgressBar
    lateinit var feedbackSendTitle: TextView
    lateinit var feedbackSendMsg: TextView
    lateinit var topBarShadowView: View

    /**
     * Filled by injectDependencies during onCreate; any use before that throws
     * UninitializedPropertyAccessException.
     */
    @Inject
    lateinit var presenter: OrdersHistoryView

    @Inject
    lateinit var view: OrdersHistoryDetailsView

    override fun getRootView(): View = topBarShadowView

    /**
     * Posts focusView to the main looper 500 ms later, so showKeyboard runs after that delay
     * rather than at once.
     */
    override fun onShowKeyboard(view: View) {
        // Показываем клавиатуру с задержкой
        Handler(Looper.getMainLooper()).postDelayed({ focusView(view) }, 500)
    }

    override fun onHideKeyboard(view: View) {
        hideKeyboard(view)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_orders_history)

        // A missing extras bundle or missing key yields false, so a plain intent opens the list.
        startMode = intent?.extras?.getBoolean(START_MODE) ?: false

        // Views come first because attachViewById below needs container.id, and injection must
        // finish before any presenter call.
        initViews()

        injectDependencies()

        attachViewById(container.id, view as View)
        presenter.setEventListener(this)

        presenter.setRefreshing(startMode)
        // start(ctx, true) gives ORDER_DETAIL here; start(ctx) with defaults gives ORDERS_LIST.
        val screenType = if (startMode) OrdersHistoryScreen.ORDER_DETAIL else OrdersHistoryScreen.ORDERS_LIST
        presenter.setOrdersFilter(screenType)
        presenter.attachView(view)

        presenter.setupTopBar(topBarView, this)
        presenter.hideLoading()
        presenter.start()
    }

    fun injectDependencies() {
        // Builds the component around a module holding this activity and injects the two @Inject
        // fields.
        OrdersHistoryInjectorFactory.builder().ordersHistoryModule(OrdersHistoryModule(this)).build().injectMembers(this)
    }

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
        feedbackBackground = findViewById(R.id.statistics_feedback_send_background)
        feedbackSendBar = findViewById(R.id.statistics_feedback_send_progress)
        feedbackSendTitle = findViewById(R.id.statistics_feedback_send_title)
        feedbackSendMsg = findViewById(R.id.statistics_feedback_send_msg)
        topBarShadowView = findViewById(R.id.orders_history_top_bar_info_back)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        // SYSTEM follows the new night bit in both directions; DARK and WHITE only react when the
        // system matches them, also storing true or false via setSyncResult. Whatever the branch,
        // the icon cache is cleared and the activity recreated, e.g. DARK with the system
        // switching to day changes no mode but still recreates.
        if (SessionDataLoader.getInstance().darkMode === DarkMode.SYSTEM) {
            // The mask keeps only the night bits; UI_MODE_NIGHT_UNDEFINED matches neither
            // comparison and leaves the default mode unchanged.
            val mode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (mode == Configuration.UI_MODE_NIGHT_NO) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO) else if (mode == Configuration.UI_MODE_NIGHT_YES) AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.DARK) {
            val mode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (mode == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode === DarkMode.WHITE) {
            val mode = newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK
            if (mode == Configuration.UI_MODE_NIGHT_NO) {
                SessionDataLoader.getInstance().setSyncResult(false)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
            }
        }
        //Ресет кеша иконок
        MarkerIconFactory.clearBitmapCache()
        // Recreation follows, which also runs onDestroy, so in list mode the search is cleared on
        // every configuration change.
        super.onConfigurationChanged(newConfig)
        // Пересоздаём активити
        this@OrdersHistoryActivity.recreate()
    }

    /**
     * Paired with registration in onResume, so connectivity callbacks arrive only while the screen
     * is in the foreground.
     */
    override fun onPause() {
        // Отписываемся
        unregisterConnectivityReceiver()
        super.onPause()
    }

    override fun onResume() {
        // The screen is logged to analytics on every resume, not only on first creation.
        super.onResume()
        // Отмечаем показ экрана
        presenter.analytics.logCurrentScreen(this@OrdersHistoryActivity, AnalyticsScreens.ORDERS_HISTORY, OrdersHistoryActivity::class.java, Bundle())
        registerConnectivityReceiver()
    }

    /**
     * In start mode the presenter's search and Glide's memory cache are left as they are; only the
     * list mode clears them.
     */
    override fun onDestroy() {
        // Вычищаем все перед уничтожением
        if (!startMode) {
            presenter.clearSearch()
            Glide.get(this@OrdersHistoryActivity).clearMemory()
        }
        super.onDestroy()
    }

    override fun onConnectivityLost() {
        // Rechecks the current state so a late callback does not show the dialog after the network
        // has already returned.
        if (!isNetworkAvailable) {
            showNoInternetDialog()
        }
    }

    override fun onConnectivityRestored() {
        if (isNetworkAvailable) {
            clearNoInternetDialog()
        }
    }

    /**
     * Routes the VoidCallback to onBackPressed; this activity is also handed to setupTopBar, so a
     * call there follows the same step-back rules.
     */
    override fun call() {
        onBackPressed()
    }

    override fun onItemAction(historyItem: OrdersHistoryItem?, optionSelectedListener: FiscalOptionsDialog.OptionSelectListener?) {
        // A null item shows no dialog.
        historyItem?.also {
            FiscalOptionsDialog(optionSelectedListener, it).show(supportFragmentManager, "ORDER_HISTORY_FISCAL_OPERATIONS_DIALOG_TAG")
        }
    }

    override fun openMainScreen() {
        // The pending callback is invoked and cleared before the main screen is launched and this
        // activity finishes.
        finishCallback?.call()
        finishCallback = null
        MainActivity.launch(this)
        finish()
    }

    override fun onOpenMediaViewer(filePath: String?, isChatItem: Boolean, finishCallback: FinishCallback?) {
        // Forwards the callback the caller passed in, not the companion's finishCallback.
        MediaViewerActivity.start(this, finishCallback, filePath)
    }

    /**
     * Открывает диалог с опциями заказа.
     */
    override fun showOrderOptions(ordersHistoryItem: OrdersHistoryItem?) {
        // A null item shows nothing; choices in the dialog go to the presenter's
        // orderOptionsListener.
        ordersHistoryItem?.also {
            val dialog = OrderHistoryOptionsDialog()
            dialog.setHistoryItem(it)
            dialog.setListener(presenter.orderOptionsListener)
            dialog.show(supportFragmentManager, "ORDER_HISTORY_OPTIONS_DIALOG_TAG")
        }
    }

    /**
     * Показывает индикатор отправки отзыва
     */
    override fun showFeedbackSending() {
        // Показываем фон
        feedbackBackground.visibility = View.VISIBLE
        // Заголовок и сообщение
        feedbackSendTitle.setText(R.string.feedback_send_title)
        // Texts are reset on every show, so the overlay always starts from these strings.
        feedbackSendMsg.setText(R.string.feedback_send_msg)
        // Показываем прогресс и текст
        feedbackSendBar.visibility = View.VISIBLE
        feedbackSendTitle.visibility = View.VISIBLE
        feedbackSendMsg.visibility = View.VISIBLE
    }

    /**
     * Скрывает индикатор отправки отзыва
     */
    override fun hideFeedbackSending() {
        // Скрываем фон
        feedbackBackground.visibility = View.GONE
        // Скрываем прогресс и текст
        feedbackSendBar.visibility = View.GONE
        // GONE rather than INVISIBLE, so the hidden overlay takes no layout space.
        feedbackSendTitle.visibility = View.GONE
        feedbackSendMsg.visibility = View.GONE
    }

    /**
     * Закрывает экран и уведомляет вызвавшего
     */
    override fun onClose() {
        // Same callback handling as openMainScreen, but without launching the main screen.
        finishCallback?.call()
        finishCallback = null
        this@OrdersHistoryActivity.finish()
    }

    override fun showCommentRequestDialog() {
        // Cancelable, unlike the failure dialog; the first button moves to the comment screen
        // through onSetCommentClicked.
        MessageDialogBuilder(this@OrdersHistoryActivity) // показать диалог
                .setTitle(R.string.dialog_alert_title) // заголовок диалога
                .setMessage(R.string.negative_feedback_comment_dialog_msg) // сообщение
                .setButton1(R.string.set_comment) { onSetCommentClicked() }
                .setButton4(R.string.app_error_dialog_btn, null)
                .setCancelable(true)
                .show(MessageDialogBuilder.generateUniqueTag())
    }

    override fun showFeedbackSendFailure() {
        // Not cancelable, so the dialog stays until one of its two buttons is pressed; the first
        // resends the feedback.
        MessageDialogBuilder(this@OrdersHistoryActivity)
                .setTitle(R.string.dialog_about_unable_to_cancel_order_title)
                .setMessage(R.string.feedback_send_failure_msg)
                .setButton1(R.string.chat_msg_send_error_repeat) { onRetryClicked() }
                .setButton4(R.string.app_error_dialog_btn, null)
                .setCancelable(false)
                .show(MessageDialogBuilder.generateUniqueTag())
    }

    /**
     * Нажатие на кнопку "Ввести комментарий".
     */
    private fun onSetCommentClicked() {
        // Switches to the comment screen; showCurrentScreen does the redraw for the new filter.
        presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_COMMENT)
        presenter.showCurrentScreen()
    }

    /**
     * Нажатие на кнопку повтора.
     */
    private fun onRetryClicked() {
        // Resends the feedback through the presenter.
        presenter.sendFeedback()
    }

    private fun focusView(view: View) {
        this@OrdersHistoryActivity.showKeyboard(view)
    }

    /**
     * Возврат на предыдущий экран истории заказов.
     * Со списка заказов (или из деталей заказа в режиме старта) закрывает активити.
     */
    override fun onBackPressed() {
        // в режиме старта все вложенные экраны возвращают к деталям заказа
        if (startMode) {
            // In start mode every nested screen goes straight to ORDER_DETAIL, e.g. ORDER_CHAT_MAP
            // returns to details, not to ORDER_CHAT; ORDER_DETAIL and any unlisted filter close
            // the activity.
            when (presenter.ordersFilter) {
                OrdersHistoryScreen.ORDER_TRACK, OrdersHistoryScreen.ORDER_FEEDBACK, OrdersHistoryScreen.ORDER_CHAT_MAP,
                OrdersHistoryScreen.ORDER_COMMENT, OrdersHistoryScreen.ORDER_CHAT -> presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_DETAIL)
                else -> {
                    super.onBackPressed()
                    // The callback runs after super.onBackPressed and is cleared so no later close
                    // path runs it again.
                    if (finishCallback != null) {
                        finishCallback!!.call()
                        finishCallback = null
                    } else {
                        finishCallback = null
                    }
                    return
                }
            }
        } else {
            // Normal hierarchy: COMMENT to FEEDBACK, CHAT_MAP to CHAT, CHAT and TRACK to DETAIL,
            // DETAIL to LIST. From ORDER_CHAT_MAP three presses reach the list and a fourth
            // closes; an unlisted filter does nothing.
            when (presenter.ordersFilter) {
                OrdersHistoryScreen.ORDERS_LIST -> {
                    super.onBackPressed()
                    if (finishCallback != null) {
                        finishCallback!!.call()
                        finishCallback = null
                    } else {
                        finishCallback = null
                    }
                    return
                }
                // Feedback returns early because it runs its own showCurrentScreen and showLoading
                // sequence instead of the shared redraw below.
                OrdersHistoryScreen.ORDER_FEEDBACK -> {
                    presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_DETAIL)
                    presenter.showCurrentScreen()
                    presenter.showLoading()
                    return
                }
                OrdersHistoryScreen.ORDER_COMMENT -> presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_FEEDBACK)
                OrdersHistoryScreen.ORDER_CHAT -> presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_DETAIL)
                OrdersHistoryScreen.ORDER_CHAT_MAP -> presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_CHAT)
                OrdersHistoryScreen.ORDER_TRACK -> presenter.setOrdersFilter(OrdersHistoryScreen.ORDER_DETAIL)
                OrdersHistoryScreen.ORDER_DETAIL -> {
                    // While a search is active the filter stays ORDER_DETAIL and the presenter
                    // shows its empty-orders state instead of the redraw below.
                    if (presenter.isSearchActive) {
                        presenter.showEmptyOrders()
                        return
                    }
                    presenter.setOrdersFilter(OrdersHistoryScreen.ORDERS_LIST)
                }
                else -> return
            }
        }

        // Reached by every branch that changed the filter without returning, to redraw for the new
        // screen.
        presenter.showCurrentScreen()
    }

    companion object {
        /**
         * Intent extra key written by start and read in onCreate.
         */
        private const val START_MODE = "START_MODE"

        /**
         * Held in the companion rather than in the intent, so it outlives this instance and is
         * shared by all instances. Each path that consumes it clears it to null so it runs
         * at most once.
         */
        private var finishCallback: FinishCallback? = null

        /**
         * A null context does nothing and leaves any earlier callback in place; otherwise the
         * stored callback is overwritten, even with null, so start(ctx) after start(ctx, true, cb)
         * drops cb before it runs.
         */
        @JvmStatic
        fun start(context: Context?, startMode: Boolean = false, finishCallback: FinishCallback? = null) {
            context?.also {
                val intent = Intent(it, OrdersHistoryActivity::class.java)
                intent.putExtra(START_MODE, startMode)
                // Stored before startActivity so it is already set when the new instance closes.
                this.finishCallback = finishCallback
                it.startActivity(intent)
            }
        }
    }
}
