/*
 * Builds MapView from an attribute set in a Robolectric activity. It checks the options, render
 * view and overlays the view derives, then follows attach and SDK initialisation up to the point
 * where the native engine is needed.
 */
package ru.alneria.sdk.map

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.activity.ComponentActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import ru.alneria.sdk.DGis
import ru.alneria.sdk.R

/**
 * The SDK's map view as a host builds it: from XML attributes, then attached to a window. The map
 * itself comes from the native engine, so the job stops at loading that library.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class MapViewTest {

    @Test
    fun mapViewIsBuiltFromAttributesAndItsMapNeedsTheNativeEngine() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // Attribute values are given as strings: "12" becomes Zoom(12f), and render mode "1"
        // becomes TEXTURE.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(R.attr.dgis_cameraZoom, "12")
            .addAttribute(R.attr.dgis_renderMode, "1")
            .build()

        val mapView = MapView(activity, attrs)

        assertEquals(Zoom(12f), mapView.mapOptions.position.zoom)
        assertEquals(MapRenderMode.TEXTURE, mapView.mapOptions.renderMode)
        // No fps attribute is given, so this 60 is the default.
        assertEquals(Fps(60), mapView.mapOptions.maxFps)
        // Texture render mode gives a MapTextureView as the render view.
        assertTrue(mapView.renderView is MapTextureView)
        // The copyright shows the logo; the API version only on request.
        assertEquals(View.VISIBLE, mapView.findViewById<View>(R.id.ivLogo)!!.visibility)
        assertEquals(View.GONE, mapView.findViewById<View>(R.id.tvApi)!!.visibility)

        // Attaching creates the map, which needs an initialised SDK ...
        val notInitialised = assertThrows(RuntimeException::class.java) {
            // Attaching, then idling the main looper, lets the map creation run; the exception may
            // come from either call.
            activity.setContentView(mapView)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals("you need initialize DGis SDK first", notInitialised.message)
        // ... and initialising it loads the native engine, which is not built here.
        val noEngine = assertThrows(UnsatisfiedLinkError::class.java) { DGis.initialize(activity) }
        // The link error's message names the native library that failed to load. Passing the
        // message as the assert's text shows it if the check fails.
        assertTrue(noEngine.message, noEngine.message!!.contains("dgismap-12.1.0"))
    }

    @Test
    fun backgroundFromXmlCoversTheMapInsteadOfTheThemeColour() {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // android:background is given as a colour string.
        val attrs = Robolectric.buildAttributeSet()
            .addAttribute(android.R.attr.background, "#FF336699")
            .build()

        val mapView = MapView(activity, attrs)

        // The XML background is applied to the view itself and is not replaced by a theme colour.
        assertEquals(0xFF336699.toInt(), (mapView.background as ColorDrawable).color)
        // The cover that hides the map surface (index 0) until the first frame shows it too.
        val cover = mapView.getChildAt(1)
        // The cover carries the same colour, so no theme colour shows before the first frame.
        assertEquals(0xFF336699.toInt(), (cover.background as ColorDrawable).color)
    }
}
