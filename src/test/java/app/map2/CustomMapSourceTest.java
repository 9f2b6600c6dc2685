/*
 * Checks that CustomMapSource and TwoGisMapSourceFactory both take their minimum and maximum zoom
 * from the cached customization. Before each test the manager is reset and a customization with
 * limits 3 and 17 and a tile URL pattern is cached under the key stored as LastProgramKey.
 */
package app.map2;

import static org.junit.Assert.assertEquals;

import com.google.gson.JsonParser;
import com.zenrenix.taxophone.provider.customization_provider.models.Customization;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.osmdroid.tileprovider.tilesource.OnlineTileSourceBase;
import org.robolectric.RobolectricTestRunner;

import app.config2.CustomizationManager;
import app.prefs.PreferencesStore;
import app.storage.CacheProvider;

/**
 * Tile sources built from the service's map settings (zoom limits 3 to 17), read once when the
 * first source is made.
 */
@RunWith(RobolectricTestRunner.class)
public class CustomMapSourceTest {

    @Before
    public void useZoomLimits() {
        // Reset before caching, so the limits below are the ones read when a source is built.
        CustomizationManager.getInstance().reset();
        PreferencesStore.putStringSync("LastProgramKey", "vtm-1");
        // The URL pattern takes three %d values; the limits 3 and 17 are what both tests expect
        // back.
        CacheProvider.getInstance().saveCustomization(new Customization(1L, JsonParser.parseString(
                "{\"map_min_zoom\":3,\"map_max_zoom\":17,\"custom_map_source\":\"https://tiles.example/%d/%d/%d.png\"}")
                .getAsJsonObject()), "vtm-1");
    }

    @After
    public void tearDown() {
        // Keeps these map settings from reaching other test classes through the singleton.
        CustomizationManager.getInstance().reset();
    }

    @Test
    public void customSourceKeepsTheZoomLimits() {
        OnlineTileSourceBase source = CustomMapSource.create();

        assertEquals(3, source.getMinimumZoomLevel());
        assertEquals(17, source.getMaximumZoomLevel());
    }

    @Test
    public void twoGisSourceKeepsTheZoomLimits() {
        OnlineTileSourceBase source = TwoGisMapSourceFactory.createSource();

        assertEquals(3, source.getMinimumZoomLevel());
        assertEquals(17, source.getMaximumZoomLevel());
    }
}
