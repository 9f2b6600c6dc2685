package com.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import analytics.AnalyticsTracker
import app.analytics2.AnalyticsScreens
import base.Callback
import app.language.LanguageManager
import app.log.AppLogger
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.provider.locale_provider.models.Language
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import selectlang.LanguageListView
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

    private val disposables = pg.a_2()

    var activityView: SelectLangView.SelectLangListener? = null
        private set
    /**
     * Stays null until loading succeeds, so picks made before then are ignored.
     */
    private var languages: List<Language>? = null
    private var selectedLanguage: Language? = null
    private lateinit var view: LanguageListView

    init {
        injectDependencies()
    }


    override fun setListener(listener: SelectLangView.SelectLangListener) {
        activityView = listener
    }

    /**
     * The result is delivered through og.a_2.a() because onLanguagesLoadSuccess updates the view.
     */
    override fun loadLanguages() {
        val disposable = localeProvider
                .loadLanguages()
                .D(lh.a_2.b())
                .u(og.a_2.a())
                .B(this::onLanguagesLoadSuccess, this::onLanguagesLoadFailure)
        // Tracked so that dispose cancels a load that is still running.
        disposables.a(disposable)
    }

    fun attachView(view: LanguageListView) {
        this.view = view
    }

    override fun attach(view: Any) = attachView(view as LanguageListView)

    override fun setupTopBar(topBarView: TopBarView, callback: Callback?) = view.bindTopBar(topBarView, callback)

    override fun dispose() {
        disposables.f()
    }

    fun injectDependencies() {
        TaxophoneApplication.getInstance()
                .injector
                .presenterComponent()
                .inject(this)
    }

    private fun onLanguagesLoadSuccess(languages: List<Language>) {
        this.languages = languages
        view.onLanguagesLoaded(languages, createLanguageSelectListener())
    }

    /**
     * A failed load is only logged, and the list stays empty.
     */
    private fun onLanguagesLoadFailure(error: Throwable) = loggingProvider.logHandledException(error)

    /**
     * Does nothing if no language has been picked yet.
     */
    override fun showLanguages() {
        selectedLanguage?.let {
            val disposable = localeProvider
                    .selectLanguage(it)
                    .j(500, TimeUnit.MILLISECONDS)
                    .D(lh.a_2.b())
                    .u(lh.a_2.b())
                    .B({ activityView?.onLanguageChanged() }, loggingProvider::logHandledException)
            disposables.a(disposable)
        }
    }

    /**
     * Maps a list position to a language; positions at or past the list size are ignored, and a
     * valid pick opens the confirmation through onBack.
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
