/*
 * Inflates every generated view binding of the SDK once with the same inflater. The test passes
 * only if none of them throws.
 */
package ru.alneria.sdk.databinding

import android.app.Application
import android.view.LayoutInflater
import android.view.ContextThemeWrapper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.alneria.sdk.R
import ru.alneria.sdk.directory.contextWrapper

/**
 * Each SDK view binding inflates its layout and finds there every view it binds, with the type it
 * casts to (bind() throws on a missing view, the cast on a wrong type).
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class LayoutBindingsTest {

    @Test
    fun everyBindingFindsItsViewsInItsLayout() {
        // The host gets an AppCompat light theme. On top of it, contextWrapper from the directory
        // package builds the context the layouts are inflated with.
        val host = ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_AppCompat_Light_NoActionBar)
        val inflater = LayoutInflater.from(contextWrapper(host))
        // Each binding class has a static inflate(LayoutInflater), called by reflection with a
        // null receiver. An exception inside comes back wrapped in InvocationTargetException and
        // fails the test. A new binding is covered only once it is added to this list.
        listOf(
            DgisAddRoadEventButtonBinding::class.java, DgisAddRoadEventCardBinding::class.java,
            DgisAddRoadEventLaneBinding::class.java, DgisAddRoadEventMarkerBinding::class.java,
            DgisCompassControlBinding::class.java, DgisCopyrightLayoutBinding::class.java,
            DgisIndoorControlBinding::class.java, DgisIndoorControlLevelBinding::class.java,
            DgisMyLocationControlBinding::class.java, DgisRoadEventActionButtonBinding::class.java,
            DgisRoadEventCardBinding::class.java, DgisSearchAndSuggestLayoutBinding::class.java,
            DgisSearchInputControlBinding::class.java, DgisSuggestOrSearchItemLtrBinding::class.java,
            DgisSuggestOrSearchItemRtlBinding::class.java, DgisTrafficControlBinding::class.java,
            DgisZoomControlBinding::class.java,
        ).forEach { binding ->
            binding.getMethod("inflate", LayoutInflater::class.java).invoke(null, inflater)
        }
    }
}
