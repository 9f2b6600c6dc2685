package ru.alneria.sdk.map

import ru.alneria.sdk.Channel
import ru.alneria.sdk.Future
import ru.alneria.sdk.NativeObject
import ru.alneria.sdk.StatefulChannel

/**
 * Interface to interact with a map object
 */
@Suppress("unused")
class Map internal constructor(handle: Long) : NativeObject(handle) {

    private external fun _id(): MapId

    /**
     * Unique identifier of the map
     */
    val id: MapId
        get() = _id()

    private external fun _camera(): Camera

    /**
     * Class for interaction between user and map.
     * Provides camera control opportunities.
     */

    val camera: Camera
        get() = _camera()

    private external fun _fontIconSizeMultiplier(): Float

    private external fun _setFontIconSizeMultiplier(multiplier: Float)

    /**
     * Map scaling multiplier.
     * This scale influences sizes of map icons
     * and texts.
     */
    var fontIconSizeMultiplier: Float
        get() = _fontIconSizeMultiplier()
        set(value) {
            _setFontIconSizeMultiplier(value)
        }

    /**
     * Reset map-to-system scaling multiplier.
     */
    external fun resetFontIconSizeMultiplier()

    /**
     * Sets system scaling multiplier for Map
     */
    external fun `$setSystemFontIconSizeMultiplier`(multiplier: Float)

    private external fun _fontIconSizeMultiplierChannel(): StatefulChannel<Float>

    /**
     * A flow of map's scaling [multiplier][fontIconSizeMultiplier] values
     */
    val fontIconSizeMultiplierChannel: StatefulChannel<Float>
        get() = _fontIconSizeMultiplierChannel()

    private external fun _style(): Style

    private external fun _setStyle(style: Style)

    /**
     * Current style of the map
     */
    var style: Style
        get() = _style()
        set(value) {
            _setStyle(value)
        }

    private external fun _styleChannel(): StatefulChannel<Style>

    /**
     * Flow of current style of the map
     */
    val styleChannel: StatefulChannel<Style>
        get() = _styleChannel()

    private external fun _getSources(): List<Source>

    /**
     * Sources collection
     *
     * The collection is immutable. Use specific methods for add or remove the source
     */
    val sources: List<Source>
        get() = _getSources()

    /**
     * Adds source to the map's sources
     */
    external fun addSource(source: Source)

    /**
     * Removes source from the map's sources
     */
    external fun removeSource(source: Source)

    private external fun _interactive(): Boolean

    private external fun _setInteractive(interactive: Boolean)

    /**
     * Is map interactive
     */
    var interactive: Boolean
        get() = _interactive()
        set(value) {
            _setInteractive(value)
        }

    private external fun _interactiveChannel(): StatefulChannel<Boolean>

    /**
     * Flow to get map interactivity
     */
    val interactiveChannel: StatefulChannel<Boolean>
        get() = _interactiveChannel()

    private external fun _graphicsPreset(): GraphicsPreset?

    private external fun _setGraphicsPreset(preset: GraphicsPreset?)

    /**
     * Graphics preset that defines map rendering quality
     *
     */
    var graphicsPreset: GraphicsPreset?
        get() = _graphicsPreset()
        set(preset) {
            _setGraphicsPreset(preset)
        }

    private external fun _graphicsPresetChannel(): StatefulChannel<GraphicsPreset>

    /**
     * Flow of value for map graphics preset
     */
    val graphicsPresetChannel: StatefulChannel<GraphicsPreset>
        get() = _graphicsPresetChannel()

    private external fun _graphicsPresetHint(): GraphicsPreset

    /**
     * Tip for graphics preset that can help show more/less vivid picture
     *
     */
    val graphicsPresetHint: GraphicsPreset
        get() = _graphicsPresetHint()

    private external fun _graphicsPresetHintChannel(): StatefulChannel<GraphicsPreset>

    /**
     * Flow of value for map graphics preset hint
     */
    val graphicsPresetHintChannel: StatefulChannel<GraphicsPreset>
        get() = _graphicsPresetHintChannel()

    private external fun _mapVisibilityState(): MapVisibilityState

    private external fun _setMapVisibilityState(state: MapVisibilityState)

    /**
     * State of map visible or not
     */
    var mapVisibilityState: MapVisibilityState
        get() = _mapVisibilityState()
        set(value) {
            _setMapVisibilityState(value)
        }

    private external fun _mapVisibilityStateChannel(): StatefulChannel<MapVisibilityState>

    /**
     * Flow to get map visibility
     */
    val mapVisibilityStateChannel: StatefulChannel<MapVisibilityState>
        get() = _mapVisibilityStateChannel()

    private external fun _dataLoadingState(): MapDataLoadingState

    /**
     * Info about map loading state
     */
    val dataLoadingState: MapDataLoadingState
        get() = _dataLoadingState()

    private external fun _dataLoadingStateChannel(): StatefulChannel<MapDataLoadingState>

    /**
     * Flow of value for map loading state
     */
    val dataLoadingStateChannel: StatefulChannel<MapDataLoadingState>
        get() = _dataLoadingStateChannel()

    /**
     * Processes event into Map.
     */
    external fun `$processEvent`(event: Event)

    /**
     * Returns Feature/Object list indexed as specified by params.
     * @param point point as a [ScreenPoint] details for these Objects.
     * @param distance Maximum distance from the input point. Default is a [ScreenDistance] of 1.0.
     */
    external fun getRenderedObjects(
        point: ScreenPoint,
        distance: ScreenDistance = ScreenDistance(1.0f)
    ): Future<List<RenderedObjectInfo>>

    /**
     * Returns a single RenderedObjectInfo found by point and distance.
     * @param point point as a [ScreenPoint] details for these Objects.
     * @param distance Maximum distance from the input point. [ScreenDistance].
     */
    external fun `$getMapObject`(
        point: ScreenPoint,
        distance: ScreenDistance
    ): Future<RenderedObjectInfo>

    /**
     * Takes a snapshot of the map
     * @param alignment required region of map for snapshot
     */
    external fun `$takeSnapshot`(
        alignment: Alignment,
    ): ImageData

    private external fun _attributes(): Attributes

    /**
     * Get map's attributes container.
     *
     * For details and useful instructions visit [Attributes] description
     */
    val attributes: Attributes
        get() = _attributes()

    private external fun _indoorManager(): IndoorManager

    /**
     * Manager of indoor-related to map map objects
     *
     * It can set indoor state, get focused building and other indoor-associated data
     */
    val indoorManager: IndoorManager
        get() = _indoorManager()

    /// Internal API

    private external fun _hideCopyright(): Boolean

    internal val hideCopyright: Boolean
        get() = _hideCopyright()

    private external fun _hideCopyrightChannel(): StatefulChannel<Boolean>

    internal val hideCopyrightChannel: StatefulChannel<Boolean>
        get() = _hideCopyrightChannel()

    private external fun _productType(): ProductType

    internal val productType: ProductType
        get() = _productType()

    private external fun _productTypeChannel(): StatefulChannel<ProductType>

    internal val productTypeChannel: StatefulChannel<ProductType>
        get() = _productTypeChannel()

    private external fun _needRedraw(): Channel<Boolean>

    /**
     * Plain Channel, not a StatefulChannel, so a subscriber gets no current value on connect.
     */
    internal val needRedraw: Channel<Boolean>
        get() = _needRedraw()

    companion object
}
