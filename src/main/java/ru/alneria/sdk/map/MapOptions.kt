/*
 * Holds the settings for a MapView, either set in code or read from XML attributes by
 * fromAttributes. The camera position starts at GeoPoint(0.0, 0.0) with zoom 0. The nullable
 * fields stay null unless they are set, and the renderMode setter may also fill maxFps.
 */
package ru.alneria.sdk.map

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.res.getStringOrThrow
import ru.alneria.sdk.DGis
import ru.alneria.sdk.File
import ru.alneria.sdk.R
import ru.alneria.sdk.coordinates.Bearing
import ru.alneria.sdk.coordinates.GeoPoint

/**
 * Параметры [MapView].
 *
 * @property position Начальная позиция камеры.
 * @property fontIconSizeMultiplier Множитель размера шрифтовых иконок.
 * @property mapAttributes Остальные параметры карты,
 *  [String] это их имя.
 */
public class MapOptions {
    public var position: CameraPosition = CameraPosition(GeoPoint(0.0, 0.0), Zoom(0f))
    public var graphicsPreset: GraphicsPreset? = null
    public var fontIconSizeMultiplier: Float? = null
    public var powerSavingMaxFps: Fps? = null
    public var maxFps: Fps? = null
    public var copyrightInsetsSides: Int? = null
    public val mapAttributes: MutableMap<String, AttributeValue> = mutableMapOf()
    public var styleFile: File? = null
    public var sources: List<Source>? = null
    /**
     * Режим рендеринга SURFACE или TEXTURE.
     * В режиме [MapRenderMode.TEXTURE] [MapOptions.maxFps] будет равен 60 если не задано иное.
     */
    public var renderMode: MapRenderMode = MapRenderMode.SURFACE
        set(value) {
            field = value
            // Only a null maxFps is filled, so a value set earlier is kept. Setting maxFps after
            // renderMode overrides the 60.
            if(value == MapRenderMode.TEXTURE && maxFps == null) {
                maxFps = Fps(60)
            }
        }
    /**
     * This stays null unless setTheme is called or a dgis_theme attribute is present.
     */
    internal var mapTheme: MapTheme? = null

    public fun setTheme(theme: MapTheme) {
        this.mapTheme = theme
    }

    companion object{
        @JvmStatic
        fun fromAttributes(context: Context, attrs: AttributeSet): MapOptions = MapOptions().apply {
            val currentCameraState = position

            // The destructured values from the default position serve as fallbacks, so any camera
            // attribute that is missing keeps its default component.
            var (center, zoom, tilt, bearing) = currentCameraState

            val a = context.theme.obtainStyledAttributes(
                attrs,
                R.styleable.DGisMapView,
                0, 0
            )

            // Latitude and longitude are read as floats and widened back to doubles.
            center = GeoPoint(a.getFloat(R.styleable.DGisMapView_dgis_cameraTargetLat, center.latitude.value.toFloat()).toDouble(), a.getFloat(R.styleable.DGisMapView_dgis_cameraTargetLng, center.longitude.value.toFloat()).toDouble())
            zoom = Zoom(a.getFloat(R.styleable.DGisMapView_dgis_cameraZoom, zoom.value))
            tilt = Tilt(a.getFloat(R.styleable.DGisMapView_dgis_cameraTilt, tilt.value))
            bearing = Bearing(a.getFloat(R.styleable.DGisMapView_dgis_cameraBearing, bearing.value.toFloat()).toDouble())

            this.position = CameraPosition(center, zoom, tilt, bearing)

            // hasValue leaves the field null when the attribute is absent, so the fallback 1f is
            // never applied to an attribute that is missing.
            if (a.hasValue(R.styleable.DGisMapView_dgis_fontIconSizeMultiplier)) {
                fontIconSizeMultiplier = a.getFloat(R.styleable.DGisMapView_dgis_fontIconSizeMultiplier, 1f)
            }

            if (a.hasValue(R.styleable.DGisMapView_dgis_copyrightInsetsSides)) {
                copyrightInsetsSides = a.getInt(R.styleable.DGisMapView_dgis_copyrightInsetsSides, 0)
            }

            a.getString(R.styleable.DGisMapView_dgis_styleAsset)?.let {
                styleFile = File.fromAsset(DGis.context(), it)
            }

            // This goes through the renderMode setter, so TEXTURE from XML also sets maxFps to 60.
            // getEnum returns the current SURFACE when the attribute is unset.
            renderMode = a.getEnum(R.styleable.DGisMapView_dgis_renderMode, renderMode)

            if (a.hasValue(R.styleable.DGisMapView_dgis_theme)) {
                val mapName = a.getStringOrThrow(R.styleable.DGisMapView_dgis_theme)
                // Only the exact name "night" picks the dark default. Any other name uses the
                // light default, but only to supply the fallback background color.
                val defaultTheme = if (mapName == "night") MapTheme.defaultDarkTheme else MapTheme.defaultTheme
                val loadingBackground = defaultTheme.loadingBackground

                val t = context.theme.obtainStyledAttributes(
                    attrs,
                    intArrayOf(android.R.attr.background),
                    0, 0
                )
                // The view's android:background color wins. Without it, the default theme's
                // loading background color is used.
                val backgroundColor = t.getColor(0, loadingBackground.argb)

                mapTheme = MapTheme(mapName, Color(backgroundColor))
                // t exists only inside this branch, so it is recycled here. a is recycled last,
                // after every read from it.
                t.recycle()
            }

            a.recycle()
        }
    }

}
