/*
 * Hosts the language selection screen: it mounts an injected language list view into the content
 * container and lets the presenter fill it. Picking a language calls back into onBack, which asks
 * for confirmation. Confirming has the presenter apply the language, and its onLanguageChanged
 * callback restarts the app. Night mode changes are handled here by hand and always end in
 * recreating the activity.
 */
package com.zenrenix.taxophone.ui.select_lang

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import di.AppComponent
import app.dialog2.MessageDialog
import app.injection.SelectLangModule
import app.startup.SessionDataLoader
import addressmap.MarkerIconFactory
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import selectlang.SelectLangListener as LanguageListView
import javax.inject.Inject

class SelectLangActivity : BaseActivity2(), Callback, SelectLangView.SelectLangListener {
    companion object {
        fun start(context: Context) = context.startActivity(Intent(context, SelectLangActivity::class.java))
    }

    @Inject
    lateinit var presenter: SelectLangView

    @Inject
    lateinit var view: LanguageListView

    lateinit var topBarView: TopBarView
    lateinit var container: ViewGroup

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_tariffs)
        // initViews must run first because attachViewById reads container, and initDependencies
        // must come before any use of presenter or view, which only injection sets.
        initViews()
        initDependencies()

        // The cast throws unless the bound list implementation is an Android View.
        attachViewById(container.id, view as View)

        // attach must come before setupTopBar and loadLanguages, since SelectLangPresenter passes
        // both to its lateinit view.
        presenter.attach(view)
        presenter.setListener(this)
        presenter.setupTopBar(topBarView, this)
        presenter.loadLanguages()
    }

    override fun onResume() {
        super.onResume()
        presenter.openScreen(this, SelectLangActivity::class.java)
    }

    override fun onDestroy() {
        // Stops pending loads and selections so their callbacks no longer reach this activity.
        presenter.dispose()
        super.onDestroy()
    }

    override fun onBack() {
        // Reached after a list item is picked. Only the first button applies the choice, and
        // cancel keeps the current language.
        MessageDialog.DialogBuilder(this)
                .setTitle(R.string.data_loss_dialog_title)
                .setMessage(R.string.lang_change_dialog_text)
                .setButton1(R.string.activity_taxi_company_select_button) { presenter.showLanguages() }
                .setButton4(R.string.app_cancel, null)
                .setCancelable(false)
                .show(MessageDialog.DialogBuilder.generateUniqueTag())
    }

    override fun call() = onBackPressed()

    // Switches the night mode to follow the system theme where the chosen dark mode allows it
    override fun onConfigurationChanged(newConfig: Configuration) {
        if (SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM) {
            when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
                Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
                Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.DARK) {
            // In DARK mode only a switch to night is acted on.
            if (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES) {
                SessionDataLoader.getInstance().setSyncResult(true)
                AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
            }
        } else if (SessionDataLoader.getInstance().darkMode == DarkMode.WHITE && newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_NO) {
            // In WHITE mode only a switch to day is acted on, and the sync result is recorded as
            // false.
            SessionDataLoader.getInstance().setSyncResult(false)
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
        // Cached marker bitmaps are dropped and the activity is recreated in every case, even when
        // the night mode stayed the same.
        MarkerIconFactory.clearBitmapCache()
        super.onConfigurationChanged(newConfig)
        recreate()
    }

    /**
     * In SelectLangPresenter this is called from an io thread once the chosen language has been
     * applied.
     */
    override fun onLanguageChanged() = restartApp()

    private fun initViews() {
        topBarView = findViewById(R.id.standard_top_bar)
        container = findViewById(R.id.content_container)
    }

    fun initDependencies() =
            AppComponent.builder().selectLangModule(SelectLangModule(this)).build().inject(this)
}
