/*
 * Hosts the guides screen: it inflates a container, gets an injected view and presenter, attaches
 * the view, and wires the presenter to it with itself as the callback. The presenter's mode comes
 * from an intent extra and decides whether closing the guides also launches the main screen. On
 * resume it reports the screen to analytics and reloads the presenter. When the configuration
 * changes, it syncs the global night mode with the stored dark-mode setting and rebuilds itself.
 */
package com.zenrenix.taxophone.ui.guides

import addressmap.MarkerIconFactory
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.FragmentManager
import base.BaseActivity2
import com.zenrenix.taxophone.view.activities.base.BaseActivity.VoidCallback as Callback
import com.bumptech.glide.Glide
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.provider.application_provider.models.DarkMode
import com.zenrenix.taxophone.view.activities.MainActivity
import app.di.DependencyGraph
import app.injection.GuidesModule
import javax.inject.Inject
import app.startup.SessionDataLoader

class GuidesActivity: BaseActivity2(), Callback, GuidesView.GuidesCallback {

  lateinit var container: ViewGroup
  @Inject lateinit var view: GuidesScreen
  @Inject lateinit var presenter: GuidesView

  private var backExit: Boolean = false

  companion object {
    private const val PARAM_AUTODISPLAY = "start_mode"
    private const val PARAM_BACK_EXIT = "back_exit"

    /**
     * Builds the launch intent; autoMode becomes the AUTO/MANUAL mode in onCreate, and backExit is
     * stored in the activity.
     */
    @JvmStatic
    fun open(context: Context, autoMode: Boolean, backExit: Boolean) {
      val intent =
          Intent(context, GuidesActivity::class.java).apply {
            putExtra(PARAM_AUTODISPLAY, autoMode)
            putExtra(PARAM_BACK_EXIT, backExit)
          }

      context.startActivity(intent)
    }
  }

  /**
   * Reads from the activity's own intent; if there is no intent or no extras, the result is false.
   */
  private fun readBackExit(): Boolean =
      if (intent != null && intent.extras != null) intent.extras!!.getBoolean(PARAM_BACK_EXIT)
      else false

  private fun initContainer() {
    container = findViewById(R.id.content_container)
  }

  /**
   * Same null handling as readBackExit, but takes the intent as a parameter, so a missing extra
   * means MANUAL mode.
   */
  private fun readStartMode(intent: Intent?): Boolean =
      if (intent != null && intent.extras != null) intent.extras!!.getBoolean(PARAM_AUTODISPLAY)
      else false

  /**
   * Hands the presenter the fragment manager that the guide pager adapter is built on.
   */
  override fun getManager(): FragmentManager = supportFragmentManager

  fun injectDependencies() {
    DependencyGraph.builder().module(GuidesModule(this)).build().inject(this)
  }

  /**
   * In AUTO mode the main screen is started before this activity finishes; in MANUAL or UNKNOWN
   * mode the activity only finishes, which returns to whatever opened it.
   */
  override fun onGuidesClosed() {
    if (presenter.mode == GuidesView.GuideMode.AUTO) MainActivity.launch(this)

    finish()
  }

  /**
   * The no-argument callback is routed to the normal back handling.
   */
  override fun call() {
    onBackPressed()
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    // Keeps the app's night mode in line with the selected dark mode setting
    when {
      // SYSTEM follows the new system flag in both directions; any other night value leaves the
      // mode unchanged.
      SessionDataLoader.getInstance().darkMode == DarkMode.SYSTEM -> {
        when (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) {
          Configuration.UI_MODE_NIGHT_YES -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate
              .MODE_NIGHT_YES)
          Configuration.UI_MODE_NIGHT_NO -> AppCompatDelegate.setDefaultNightMode(AppCompatDelegate
              .MODE_NIGHT_NO)
        }
      }
      // DARK and WHITE only act when the system flag agrees with them, e.g. DARK with a day
      // configuration sets nothing.
      SessionDataLoader.getInstance().darkMode == DarkMode.DARK -> {
        if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration
                .UI_MODE_NIGHT_YES) {
          SessionDataLoader.getInstance().setSyncResult(true)
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES)
        }
      }
      SessionDataLoader.getInstance().darkMode == DarkMode.WHITE -> {
        if ((newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration
                .UI_MODE_NIGHT_NO) {
          SessionDataLoader.getInstance().setSyncResult(false)
          AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO)
        }
      }
    }
    // The cached marker bitmaps and the whole activity are rebuilt on every configuration change,
    // even when no night mode was set.
    MarkerIconFactory.clearBitmapCache()
    super.onConfigurationChanged(newConfig)
    recreate()
  }

  override fun onCreate(bundle: Bundle?) {
    super.onCreate(bundle)

    setContentView(R.layout.activity_guides)

    // The container must be found before its id is used to attach the view.
    initContainer()
    // Injection has to come before any access to the lateinit view or presenter, or that access
    // throws.
    injectDependencies()

    attachViewById(container.id, view as View)

    presenter.setActive(true)
    // The mode is set before trackOpen because the analytics event name is chosen from it.
    presenter.mode =
        if (readStartMode(intent)) GuidesView.GuideMode.AUTO else GuidesView.GuideMode.MANUAL
    presenter.trackOpen()
    // The listener must be set before bind, since bind builds the pager and buttons only when a
    // listener is present.
    presenter.listener = this
    presenter.bindView(view)
    presenter.bind()
    presenter.stop()
    backExit = readBackExit()
  }

  override fun onDestroy() {
    Glide.get(this).clearMemory()
    super.onDestroy()
  }

  override fun onResume() {
    super.onResume()
    presenter.openScreen(this, GuidesActivity::class.java)
    presenter.reload()
  }

  override fun onStop() {
    presenter.setActive(false)
    super.onStop()
  }
}
