/*
 * Loads the available languages off the main thread and hands them to the list view with an index
 * callback, then later applies the language the user confirmed. A picked index is stored as
 * selectedLanguage and reported to the activity through onBack. The activity's dialog then calls
 * showLanguages, which applies the language and reports onLanguageChanged. attach must be called
 * before setupTopBar or before a load result arrives, because view is lateinit.
 */
package com.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsTracker
import app.analytics2.AnalyticsScreens
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import app.language.LanguageManager
import app.log.AppLogger
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.locale_provider.models.Language
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import selectlang.SelectLangListener as LanguageListView
import java.util.concurrent.TimeUnit
import javax.inject.Inject

class SelectLangPresenter(private val context: Context) : SelectLangView {

    companion object

    @Inject
    lateinit var settingsProvider: AnalyticsTracker

    @Inject
    lateinit var localeProvider: LanguageManager

    @Inject
    lateinit var loggingProvider: AppLogger

    /**
     * Holds the load and select subscriptions so that dispose cancels both, and anything added
     * after dispose is disposed at once.
     */
    private val disposables = CompositeDisposable()

    var activityView: SelectLangView.SelectLangListener? = null
        private set
    private var languages: List<Language>? = null
    /**
     * Set only by the list callback, and stays null until a valid index is picked.
     */
    private var selectedLanguage: Language? = null
    private lateinit var view: LanguageListView

    init {
        // Injected fields are filled at construction, before any method can use them.
        injectDependencies()
    }


    override fun setListener(listener: SelectLangView.SelectLangListener) {
        activityView = listener
    }

    /**
     * The result is delivered on the main thread because onLanguagesLoadSuccess updates the view.
     */
    override fun loadLanguages() {
        val disposable = localeProvider
                .loadLanguages()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onLanguagesLoadSuccess, this::onLanguagesLoadFailure)
        disposables.add(disposable)
    }

    fun attachView(view: LanguageListView) {
        this.view = view
    }

    override fun attach(view: Any) = attachView(view as LanguageListView)

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) = view.bindTopBar(topBarView, callback)

    override fun dispose() {
        disposables.dispose()
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication()
                .injector
                .apiService
                .inject(this)
    }

    private fun onLanguagesLoadSuccess(languages: List<Language>) {
        // Keeps the list so the index callback can map a position back to its Language.
        this.languages = languages
        view.onLanguagesLoaded(languages, createLanguageSelectListener())
    }

    private fun onLanguagesLoadFailure(error: Throwable) = loggingProvider.logHandledException(error)

    override fun showLanguages() {
        // Does nothing if no language has been picked yet.
        selectedLanguage?.let {
            // The listener is told after the 500 ms delay and on an io thread rather than the main
            // thread, and errors are only logged.
            val disposable = localeProvider
                    .selectLanguage(it)
                    .delay(500, TimeUnit.MILLISECONDS)
                    .subscribeOn(Schedulers.io())
                    .observeOn(Schedulers.io())
                    .subscribe({ activityView?.onLanguageChanged() }, loggingProvider::logHandledException)
            disposables.add(disposable)
        }
    }

    /**
     * Out-of-range indices are ignored: with three languages, index 2 selects the third and index
     * 3 changes nothing. Before a load succeeds, every index is ignored.
     */
    private fun createLanguageSelectListener(): (Int) -> Unit = { num: Int ->
        languages?.let { languages ->
            if (num < languages.size) {
                selectedLanguage = languages[num]
                activityView?.onBack()
            }
        }
    }

    override fun openScreen(activity: AppCompatActivity, clazz: Class<*>) =
            AnalyticsTracker.getInstance().logCurrentScreen(activity, AnalyticsScreens.SELECT_LANGUAGE, clazz, Bundle())

}
