/*
 * Builds SearchLayout in a Robolectric activity, checks its theming, and shows that attaching it
 * fails until the SDK is initialised. Also checks Meter's kilometre text.
 */
package ru.alneria.sdk.directory

import android.app.Application
import android.os.Looper
import android.widget.EditText
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.alneria.sdk.Meter
import ru.alneria.sdk.R

/**
 * The SDK's search layout as a host builds it. Its search engine comes from the initialised SDK
 * (native), so the job stops there.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SearchLayoutTest {

    @Test
    fun searchLayoutInflatesWithItsThemeAndItsEngineNeedsTheSdk() {
        // setup() runs the activity through create, start and resume, so it can take a content
        // view.
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The theme is set before SearchLayout is built, because the text colour asserted below is
        // already resolved before the layout is attached.
        activity.setTheme(R.style.Theme_AppCompat_Light_NoActionBar)

        val layout = SearchLayout(activity)

        val input = layout.findViewById<EditText>(R.id.searchEditText)!!
        // The text colour comes from the search theme the layout applies over the host theme.
        assertEquals(0xFF212121.toInt(), input.currentTextColor)

        val notInitialised = assertThrows(RuntimeException::class.java) {
            // Attaching, then idling the main looper, runs the work that asks for the search
            // engine; the exception may come from either call.
            activity.setContentView(layout)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("you need initialize DGis SDK first", notInitialised.message)
    }

    @Test
    fun distanceIsShownInKilometresWithOneTruncatedDecimal() {
        // 1299 m is 1.299 km, cut to 1.2 rather than rounded to 1.3. 40 m gives 0.04, cut to 0.0.
        // The separator is a comma.
        assertEquals("1,2", Meter(1299f).getFormattedKm())
        assertEquals("0,0", Meter(40f).getFormattedKm())
    }
}
