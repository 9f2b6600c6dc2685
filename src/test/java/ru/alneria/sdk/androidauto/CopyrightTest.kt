package ru.alneria.sdk.androidauto

import android.app.Application
import android.util.Size
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import ru.alneria.sdk.map.ProductType

/**
 * The logo that an Android Auto map session draws over the map, as the session drives it: product
 * type from the map, screen size from the host's surface.
 */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CopyrightTest {

    @Test
    fun productTypeBeforeTheScreenSizeDrawsNoLogoUntilTheSizeComes() {
        val copyright = Copyright(RuntimeEnvironment.getApplication())
        copyright.visible = true

        copyright.productType = ProductType.URBI
        // With only the product type set, there is no bitmap.
        assertNull(copyright.copyrightBitmap.value)

        // An 1600x800 screen is twice the 800x400 reference, so the 45x24 logo doubles.
        copyright.setScreenSize(Size(1600, 800))
        assertEquals(90, copyright.copyrightBitmap.value!!.width)
        assertEquals(48, copyright.copyrightBitmap.value!!.height)

        // A zero height makes the bitmap null again.
        copyright.setScreenSize(Size(1600, 0))
        assertNull(copyright.copyrightBitmap.value)
    }
}
