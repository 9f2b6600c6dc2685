package ru.alneria.sdk.map

import android.content.Context
import android.content.res.Configuration
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.os.Parcel
import android.os.Parcelable
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout

import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.findViewTreeLifecycleOwner

import java.lang.ref.WeakReference

import ru.alneria.sdk.DGis
import ru.alneria.sdk.Future
import ru.alneria.sdk.Logger
import ru.alneria.sdk.ReadyFuture
import ru.alneria.sdk.ScreenSize
import ru.alneria.sdk.StatefulChannel
import ru.alneria.sdk.createDefaultSource

/**
 * Виджет, в котором отображается карта.
 *
 * Для создания MapView воспользуйтесь одним из конструкторов с параметрами, передавая [MapOptions] или [Map].
 * Либо укажите MapView в файле ресурсов и в нем опционально задайте [MapOptions].
 * Компоненты SDK тесно интегрированы с [androidx.lifecycle], стоит учесть это при
 * использовании MapView.
 *
 * @see MapOptions
 */
@Suppress("TooManyFunctions")
open class MapView : FrameLayout, DefaultLifecycleObserver {
    /**
     * This is the view's own clone of sharedMap. It is closed and cleared on detach, while
     * sharedMap is kept so a later attach or restored state can clone it again.
     */
    private var map: Map? = null
    /**
     * This instance is handed to getMapAsync callbacks and registered in SavedState. This view
     * never closes it.
     */
    private var sharedMap: Map? = null

    private lateinit var surfaceView: MapViewImpl
    private var surfaceProvider: MapSurfaceProvider? = null
    private var renderer: MapRenderer? = null
    private var currentTheme: MapTheme? = null

    private lateinit var dgisCopyrightView: DGisCopyrightView

    private var lifecycleSubscription: AutoCloseable? = null
    private var interactivityChangedCloseable: AutoCloseable? = null
    private var hideCopyrightChangedCloseable: AutoCloseable? = null
    private var productTypeCloseable: AutoCloseable? = null
    private var coverView: View? = null

    private var touchEventsObserver: TouchEventsObserver? = null
    private var createMapFuture: Future<Map>? = null

    private val readyMapCallbacks = ArrayList<(Map) -> Unit>()

    private var attachedToWindow: Boolean = false
    private var activityIsStarted: Boolean = true

    private var copyrightMargins = Margins()
    private var copyrightInsets = Margins()

    private val gestureRecognitionManager = MapGestureRecognitionManager()
    private val objectTappedCallbacks = ArrayList<(RenderedObjectInfo) -> Unit>()
    private val objectLongTouchCallbacks = ArrayList<(RenderedObjectInfo) -> Unit>()

    /**
     * Стартовые опции, с которыми был создан MapView
     */
    lateinit var mapOptions: MapOptions
        private set

    /**
     * Настройки максимального FPS.
     *
     * Передайте значение null что бы снять ограничение с FPS.
     *
     * Переключение между [maxFps] и [powerSavingMaxFps] происходит автоматически в зависимости от
     * действий пользователя с картой и без нее.
     * Устанавливать такой лимит стоит лишь в том случае, когда требуется жесткое ограничение на FPS, а
     * не энергосберегающая логика, используемая по умолчанию.
     */
    var maxFps: Fps? = null
        set(value) {
            field = value
            updateRendererFps()
        }

    /**
     * Настройки максимального FPS в энергосберегающем режиме.
     * Режим включается, когда нет активности пользователя с картой (не двигает, не нажимает на кнопки)
     * и ресурсоемкая анимация (переход к новой позиции камеры, появление отрисованных тайлов и т.д)
     * в данный момент не происходит.
     * null - энергосбережение по FPS выключено.
     */
    var powerSavingMaxFps: Fps? = null
        set(value) {
            field = value
            updateRendererFps()
        }

    /**
     * Текущая тема карты
     */
    val mapTheme: MapTheme
        get() {
            // init always sets currentTheme, so this is non-null after construction.
            return currentTheme!!
        }

    /**
     * FPS map view.
     * Метод можно вызывать начиная с события [MapView.getMapAsync]
     */
    val fpsChannel: StatefulChannel<Fps>
        get() {
            // Throws before onMapReady creates the renderer and again after detach.
            return renderer?.fpsChannel ?: throw IllegalArgumentException(
                "Map must be initialized (getMapAsync completed) before getting MapView.fpsChannel"
            )
        }

    /**
     *  Поставщик настройки gesture recognition engine
     */
    val gestureManager: GestureManager?
        get() {
            return gestureRecognitionManager.gestureManager
        }

    /**
     * View, в котором отрисовывается карта.
     */
    val renderView: View
        get() {
            return surfaceView.view
        }

    /**
     * Включена ли версия API в копирайт
     */
    var showApiVersionInCopyrightView: Boolean = false
        set(value) {
            field = value
            dgisCopyrightView.showApiVersionInCopyrightView = value
        }

    /**
     * Зарегистрировать колбэк получение долгих нажатий пользователя по объектам карты
     */
    fun addObjectLongTouchCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectLongTouchCallbacks.add(callback)
        updateTouchEventObserver()
    }

    /**
     * Зарегистрировать колбэк получение тапов пользователя по объектам карты
     */
    fun addObjectTappedCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectTappedCallbacks.add(callback)
        updateTouchEventObserver()
    }

    /**
     * Вызывается, когда MapView полностью инициализирована. Доступ к методам [Map] безопасен только внутри колбека.
     */
    fun getMapAsync(callback: (Map) -> Unit) {
        // A ready map is always delivered by posting to the main thread, never synchronously
        // inside this call.
        if (sharedMap != null) {
            val handler = Handler(Looper.getMainLooper())
            handler.post {
                callback.invoke(sharedMap!!)
            }
        } else {
            // Queued callbacks run once in onMapReady and the list is then cleared.
            readyMapCallbacks.add(callback)
        }
    }

    /**
     * Удалить зарегестрированный колбэк
     */
    fun removeLongTouchCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectLongTouchCallbacks.remove(callback)
        updateTouchEventObserver()
    }

    /**
     * Удалить зарегестрированный колбэк
     */
    fun removeObjectTappedCallback(callback: (RenderedObjectInfo) -> Unit) {
        objectTappedCallbacks.remove(callback)
        updateTouchEventObserver()
    }

    /**
     * Задаёт учтановщик обработчика нажатия на ссылку логотипа
     *
     * @param uriOpener обработчик нажатия на ссылку
     */
    fun setUriOpener(uriOpener: (String) -> Unit) {
        dgisCopyrightView.uriOpener = uriOpener
    }

    private fun callMapObjectCallbacks(point: ScreenPoint, mapObjectTappedCallbacks: List<(RenderedObjectInfo) -> Unit>) {
        val map = map ?: return
        // This uses the view's clone, so after detach (map == null) no lookup is made. Lookups use
        // a search radius of 1.0 around the point.
        val future = map.`$getMapObject`(point, ScreenDistance(1.0F))
        future.onResult {
            if (it == null) {
                return@onResult
            }
            // The list is read when the lookup completes, so callbacks added or removed meanwhile
            // are reflected. A null result calls no one.
            for (callback in mapObjectTappedCallbacks) {
                callback(it)
            }
        }
    }

    /**
     * Создает MapView с одной из доступных тем, используя дефолтные настройки
     */
    constructor(context: Context) : super(context) {
        this.init(MapOptions())
    }

    /**
     * Создает вид, используя данные из stylable attributes
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        this.init(
            MapOptions.fromAttributes(
                context,
                attrs
            ), attrs
        )
    }

    /**
     * Создаёет MapView, используя существующую карту
     */
    constructor(context: Context, map: Map) : super(context) {
        sharedMap = map
        this.init(MapOptions())
    }

    /**
     * Создает MapView с заданными настройками.
     */
    constructor(context: Context, options: MapOptions) : super(context) {
        init(options)
    }

    private fun init(mapOptions: MapOptions, attrs: AttributeSet? = null) {
        val context = context
        // The cover is added first and the surface view is inserted below it at index 0. The cover
        // hides the surface until the first frame is rendered.
        coverView = View(context).also {
            addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
        }

        this.mapOptions = mapOptions
        // Without an explicit theme, the name follows the configuration night mode and the loading
        // background comes from the matching default theme.
        if (mapOptions.mapTheme == null) {
            val nightMode = MapViewKt.getNightMode(resources.configuration)
            val theme = if (nightMode) "night" else "day"
            val defaultBackground = if (nightMode) {
                MapTheme.defaultDarkTheme
            } else {
                MapTheme.defaultTheme
            }
            currentTheme = MapTheme(theme, defaultBackground.loadingBackground)
        } else {
            currentTheme = mapOptions.mapTheme
        }

        // The overridden setBackgroundColor also colors the cover, which already exists here.
        if (attrs == null || !setBackgroundAttributeColor(attrs)) {
            setBackgroundColor(mapTheme.loadingBackground.argb)
        }
        this.surfaceView = when (mapOptions.renderMode) {
            MapRenderMode.SURFACE -> MapSurfaceView(context)
            else -> MapTextureView(context)
        }
        addView(this.surfaceView.view, 0)

        dgisCopyrightView = DGisCopyrightView(context)
        addView(dgisCopyrightView)
        setCopyrightGravity(Gravity.BOTTOM or Gravity.END)
        ViewCompat.setOnApplyWindowInsetsListener(dgisCopyrightView) { view, insets -> onApplyCopyrightWindowInsets(view, insets) }
        // Assigning through the setter pushes the value into dgisCopyrightView, so this must
        // follow its creation.
        showApiVersionInCopyrightView = false
        // Until onMapReady creates the renderer these setters only store values. Line 373 applies
        // them.
        maxFps = mapOptions.maxFps
        powerSavingMaxFps = mapOptions.powerSavingMaxFps
    }

    private fun initMap() {
        val context = DGis.context()
        val mapBuilder = MapBuilder()

        if (mapOptions.sources == null) {
            // The default source is written back into mapOptions, so later initMap calls reuse the
            // same list.
            mapOptions.sources = listOf(createDefaultSource(context))
        }
        val sources = mapOptions.sources!!
        for (it in sources) {
            mapBuilder.addSource(it)
        }

        mapBuilder.setDevicePpi(DevicePpi(resources.displayMetrics.densityDpi), DeviceDensity(resources.displayMetrics.density))
        mapBuilder.setAttribute("theme", AttributeValue(mapTheme.name))
        mapBuilder.setSystemFontIconSizeMultiplier(resources.configuration.fontScale.toFloat())

        (background as? ColorDrawable)?.color?.let {
            mapBuilder.setBackgroundColor(Color(it))
        }

        mapOptions.styleFile?.also {
            mapBuilder.setStyle(context, it)
        }
        mapBuilder.setPosition(mapOptions.position)
        mapBuilder.setAttributes(mapOptions.mapAttributes)
        mapOptions.fontIconSizeMultiplier?.also {
            mapBuilder.setFontIconSizeMultiplier(it.toFloat())
        }
        mapOptions.graphicsPreset?.also {
            mapBuilder.setGraphicsPreset(it)
        }
        val future = mapBuilder.createMap(context).apply {
            onComplete({
                sharedMap = it
                // The view keeps a clone and callbacks get sharedMap, so closing the clone on
                // detach leaves the callers' instance usable.
                this@MapView.map = it.clone()
                onMapReady()
            }, {
                Logger.e("Failed to create Map:", it)
            })
        }
        createMapFuture = future
    }

    private fun onApplyCopyrightWindowInsets(v: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val insetsSides: Int = mapOptions.copyrightInsetsSides ?: CopyrightInsetsSide.all()
        if ((insetsSides and CopyrightInsetsSide.all()) != 0) {
            if (insetsSides and CopyrightInsetsSide.LEFT.value != 0) {
                copyrightInsets.left = insets.systemWindowInsetLeft
            }
            if (insetsSides and CopyrightInsetsSide.TOP.value != 0) {
                copyrightInsets.top = insets.systemWindowInsetTop
            }

            if (insetsSides and CopyrightInsetsSide.RIGHT.value != 0) {
                copyrightInsets.right = insets.systemWindowInsetRight
            }

            if (insetsSides and CopyrightInsetsSide.BOTTOM.value != 0) {
                copyrightInsets.bottom = insets.systemWindowInsetBottom
            }
            updateCopyrightMargins()
        }
        // Insets are returned unconsumed, so other listeners still receive them.
        return insets
    }

    private fun onMapReady() {
        // Clearing this first keeps onDetachedFromWindow from closing a future that has already
        // completed.
        createMapFuture = null
        val map = map
        checkNotNull(map) { "there is no map available" }

        val camera = map.camera
        camera.use {
            // The camera size is set only if the view has been measured. A 0×0 size is skipped.
            if (width > 0 && height > 0) {
                it.size = ScreenSize(width, height)
            }
        }

        surfaceProvider = MapSurfaceProvider.get(map)
        renderer = MapRenderer.create(map)
        updateRendererFps()
        gestureRecognitionManager.attachToMap(map)

        surfaceView.attachToMap(surfaceProvider!!, gestureRecognitionManager)
        updateMapVisibility()

        MapViewKt.setTheme(map, mapTheme)
        map.`$setSystemFontIconSizeMultiplier`(resources.configuration.fontScale.toFloat())
        interactivityChangedCloseable = map.interactiveChannel.connect { nowInteractive ->
            dgisCopyrightView.interactive = nowInteractive
        }

        hideCopyrightChangedCloseable = map.hideCopyrightChannel.connect { nowHide ->
            dgisCopyrightView.hideDgisLogo = nowHide
        }

        productTypeCloseable = map.productTypeChannel.connect { productType ->
            dgisCopyrightView.productType = productType
        }

        // Both creation paths set sharedMap before onMapReady: at creation completion, or as the
        // source of the re-attach clone.
        val sharedMap = sharedMap
        checkNotNull(sharedMap) { "map cannot be returned" }
        for (callback in readyMapCallbacks) {
            callback(sharedMap)
        }
        readyMapCallbacks.clear()

        // The cover is removed on both success and error, so the loading background never stays
        // over the map.
        renderer!!.waitForRendering().onComplete({
            removeView(coverView)
            coverView = null
        }, {
            Logger.e("MapView.waitForRendering error:", it)
            removeView(coverView)
            coverView = null
        })
    }

    private fun setBackgroundAttributeColor(attrs: AttributeSet): Boolean {
        val attributes = intArrayOf(android.R.attr.background)
        val typedAttributes = context.obtainStyledAttributes(attrs, attributes)
        val hasValue =
            typedAttributes.hasValue(attributes.indexOf(android.R.attr.background))

        if (hasValue) {
            coverView?.background = background
        }

        typedAttributes.recycle()
        return hasValue
    }

    /**
     * Пытается сделать скриншот видимой части карты.
     * Обработайте возникшую ошибку в комплишн-хендлере результата.
     */
    fun takeSnapshot(copyrightPosition: Alignment = Alignment.BOTTOM_RIGHT): Future<ImageData> {
        val renderer = renderer
        checkNotNull(renderer) { "DGis MapRenderer must be ready" }
        return renderer.takeSnapshot(copyrightPosition)
    }

    private fun updateCopyrightMargins() {
        val params = dgisCopyrightView.layoutParams as LayoutParams
        // The final margin is the inset plus the user margin on each side. A bottom inset of 48
        // with a bottom margin of 16 gives 64.
        params.setMargins(
            copyrightInsets.left + copyrightMargins.left,
            copyrightInsets.top + copyrightMargins.top,
            copyrightInsets.right + copyrightMargins.right,
            copyrightInsets.bottom + copyrightMargins.bottom
        )
        dgisCopyrightView.layoutParams = params
    }

    private fun updateMapVisibility() {
        // The map renders only when all three hold. activityIsStarted starts as true, so without a
        // LifecycleOwner only attachment and visibility count.
        val isVisible = activityIsStarted && attachedToWindow && visibility == View.VISIBLE

        surfaceProvider?.setActive(isVisible)
        map?.mapVisibilityState = if (isVisible) {
            MapVisibilityState.VISIBLE
        } else {
            MapVisibilityState.HIDDEN
        }
    }

    private fun updateRendererFps() {
        renderer?.setMaxFps(maxFps, powerSavingMaxFps)
    }

    private fun updateTouchEventObserver() {
        val observer: TouchEventsObserver? =
            if (objectTappedCallbacks.isEmpty() && objectLongTouchCallbacks.isEmpty()) {
                // With no object callbacks, the user's observer, possibly null, goes to the
                // manager directly without a wrapper.
                touchEventsObserver
            } else {
                // A wrapper is installed only when the manager has no observer or holds exactly
                // the user's observer. Otherwise the method returns and leaves the manager's
                // current observer in place.
                if (gestureRecognitionManager.touchEventsObserver != null && gestureRecognitionManager.touchEventsObserver != touchEventsObserver) {
                    return
                }

                // Each event reaches the user's observer first. Taps and long touches then also
                // trigger an object lookup for the registered callbacks.
                object : TouchEventsObserver {
                    override fun onLongTouch(screenPoint: ScreenPoint) {
                        touchEventsObserver?.onLongTouch(screenPoint)
                        callMapObjectCallbacks(screenPoint, objectLongTouchCallbacks)
                    }

                    override fun onTap(screenPoint: ScreenPoint) {
                        touchEventsObserver?.onTap(screenPoint)
                        callMapObjectCallbacks(screenPoint, objectTappedCallbacks)
                    }

                    override fun onDragBegin(data: DragBeginData) {
                        touchEventsObserver?.onDragBegin(data)
                    }

                    override fun onDragMove(screenPoint: ScreenPoint) {
                        touchEventsObserver?.onDragMove(screenPoint)
                    }

                    override fun onDragEnd() {
                        touchEventsObserver?.onDragEnd()
                    }
                }
            }
        gestureRecognitionManager.touchEventsObserver = observer
    }

    /**
     *  Вызывается, когда view присоединено к окну. Не вызывайте
     * его, приложение позаботится об этом. Используйте только в том случае, если
     * вы создаете пользовательское View, которое заменяет MapView.
     *
     *  @see View.onAttachedToWindow
     */
    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        attachedToWindow = true

        if (isInEditMode) {
            return
        }

        // On re-attach, an existing shared map is cloned instead of building a new one. A missing
        // or invalid clone falls back to full creation in initMap.
        val map = sharedMap?.let { it.clone() };
        if (map?.isValid() == true) {
            this.map = map
            // onMapReady is posted rather than called directly. The null check skips it when a
            // detach in between has already closed and cleared this.map.
            Handler(Looper.getMainLooper()).post {
                if (this.map != null) {
                    onMapReady()
                }
            }
        } else {
            initMap()
        }

        val lifecycleOwner = findViewTreeLifecycleOwner()
        if (lifecycleOwner == null) {
            Logger.e("LifecycleOwner was not found. MapView will not work properly")
        } else {
            lifecycleOwner.lifecycle.addObserver(this)
            // This subscription is closed on detach, which removes the lifecycle observer again.
            lifecycleSubscription = AutoCloseable { lifecycleOwner.lifecycle.removeObserver(this) }
        }
    }

    /**
     * Вызывается при изменении конфигурации Activity, содержащей MapView.
     *
     * @see View.onConfigurationChanged
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        map?.`$setSystemFontIconSizeMultiplier`(newConfig.fontScale.toFloat())
    }

    /**
     * Вызывается, когда view удалено из окна. Не вызывайте
     * его, приложение позаботится об этом. Используйте только в том случае, если
     * вы создаете пользовательское View, которое заменяет MapView.
     *
     *  @see View.onDetachedFromWindow
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        attachedToWindow = false

        // A creation still in flight is closed here. Once onMapReady has run, createMapFuture is
        // already null and nothing is closed twice.
        createMapFuture?.close()
        createMapFuture = null
        surfaceView.detachFromMap()
        gestureRecognitionManager.detachFromMap()
        interactivityChangedCloseable?.close()
        interactivityChangedCloseable = null

        hideCopyrightChangedCloseable?.close()
        hideCopyrightChangedCloseable = null
        productTypeCloseable?.close()
        productTypeCloseable = null
        renderer?.close()
        renderer = null
        // This runs after the renderer is closed but while surfaceProvider and map are still set.
        // With attachedToWindow false, it deactivates the surface and marks the map HIDDEN before
        // both are released.
        updateMapVisibility()

        surfaceProvider?.close()
        surfaceProvider = null

        // Only the clone is closed. sharedMap survives for the next attach.
        map?.close()
        map = null

        lifecycleSubscription?.close()
        lifecycleSubscription = null
    }

    /**
     *  @see View.onRestoreInstanceState
     */
    override fun onRestoreInstanceState(state: Parcelable?) {
        if (state == null) {
            return
        }
        // A state that is not a MapView.SavedState makes this cast throw.
        val savedState = state as MapView.SavedState
        super.onRestoreInstanceState(savedState.superState)
        // A map given to the constructor takes precedence over the restored one.
        sharedMap ?: run {
            sharedMap = savedState.map
        }
    }

    /**
     *  @see View.onSaveInstanceState
     */
    override fun onSaveInstanceState(): Parcelable {
        return MapView.SavedState(this, super.onSaveInstanceState())
    }

    /**
     * Устанавливает обзёрвер для получения событий нажатия и перемещения пальцев пользователя.
     */
    fun setTouchEventsObserver(touchEventsObserver: TouchEventsObserver?) {
        if (this.touchEventsObserver == touchEventsObserver) return
        this.touchEventsObserver = touchEventsObserver
        updateTouchEventObserver()
    }

    /**
     * Заменяет встроенный в SDK gesture recognition engine.
     * Для возврата к стандартной реализации обратитесь к useDefaultGestureRecognitionEngine
     * @param customGestureRecognitionEngine Поставщик настройки gesture recognition engine
     */
    fun useCustomGestureRecognitionEngine(customGestureRecognitionEngine: MapGestureRecognitionEngine) {
        gestureRecognitionManager.useCustomGestureRecognitionEngine(customGestureRecognitionEngine)
    }

    /**
     * Возвращает встроенный в SDK gesture recognition engine.
     */
    fun useDefaultGestureRecognitionEngine() {
        gestureRecognitionManager.useDefaultGestureRecognitionEngine()
    }

    /**
     * Ждёт загрузку всех тайлов в соответсвии с актуальной картой
     */
    internal fun waitForLoading(): Future<Boolean> {
        // Yields false while no renderer exists.
        return renderer?.waitForLoading() ?: ReadyFuture(false)
    }

    /**
     * @see androidx.lifecycle.DefaultLifecycleObserver
     */
    override fun onStart(owner: LifecycleOwner) {
        super.onStart(owner)
        activityIsStarted = true
        updateMapVisibility()
    }

    /**
     * @see androidx.lifecycle.DefaultLifecycleObserver
     */
    override fun onStop(owner: LifecycleOwner) {
        activityIsStarted = false
        updateMapVisibility()
        super.onStop(owner)
    }

    /**
     * Called by the system to notify a view of a changed visibility state
     *
     * @see View.onVisibilityChanged
     */
    override fun onVisibilityChanged(changedView: View, visibility: Int) {
        super.onVisibilityChanged(changedView, visibility)
        updateMapVisibility()
    }

    override fun setBackground(background: Drawable?) {
        super.setBackground(background)
        coverView?.background = background
    }

    override fun setBackgroundColor(color: Int) {
        super.setBackgroundColor(color)
        coverView?.setBackgroundColor(color)
    }

    override fun setBackgroundResource(resId: Int) {
        super.setBackgroundResource(resId)
        coverView?.setBackgroundResource(resId)
    }

    /**
     * Устанавливает позицию копирайта в соответствии с [gravity]
     * @param gravity Гравитация, для которой устанавливается позиция копирайта
     */
    fun setCopyrightGravity(gravity: Int) {
        // При выравнивании по левому краю копирайт раскладывается справа налево
        val direction = when (gravity and Gravity.HORIZONTAL_GRAVITY_MASK) {
            Gravity.START, Gravity.LEFT -> View.LAYOUT_DIRECTION_RTL
            else -> View.LAYOUT_DIRECTION_LTR
        }

        dgisCopyrightView.layoutDirection = direction
        val layoutParams = dgisCopyrightView.layoutParams as LayoutParams
        layoutParams.gravity = gravity
        dgisCopyrightView.layoutParams = layoutParams
    }

    /**
     * Устанавливает отступы копирайта от краёв окна
     * @param left Отступ от левого края окна до копирайта
     * @param top Отступ от верхнего края окна до копирайта
     * @param right Отступ от правого края окна до копирайта
     * @param bottom Отступ от нижнего края окна до копирайта
     */
    fun setCopyrightMargins(left: Int, top: Int, right: Int, bottom: Int) {
        copyrightMargins = Margins(left, top, right, bottom)
        updateCopyrightMargins()
    }

    /**
     * Устанавливает тему карты
     */
    fun setTheme(theme: MapTheme) {
        currentTheme = theme
        // Without a map, the theme is only stored. onMapReady applies it at line 379.
        map?.let { MapViewKt.setTheme(it, theme) }
    }

    private data class Margins(
        var left: Int = 0,
        var top: Int = 0,
        var right: Int = 0,
        var bottom: Int = 0
    )

    /**
     * Only an int id is parceled. The map is resolved through a process-wide registry of weak
     * references, so after process death or garbage collection map returns null and a new map is
     * created on attach.
     */
    private class SavedState : BaseSavedState {
        private var mapId: MapId = MapId(0)
        val map: Map?
            get() {
                return maps[mapId]
                    ?.get()
                    ?.takeIf { it.isValid() }
            }

        private constructor(parcel: Parcel) : super(parcel) {
            mapId = MapId(parcel.readInt())
        }

        constructor(mapView: MapView, superState: Parcelable?) : super(superState) {
            val map = mapView.map ?: return
            // With no clone or no shared map, nothing is registered and the default id is written.
            val mapClone = mapView.sharedMap ?: return
            // The registry key is the clone's id, but the value stored is sharedMap.
            mapId = map.id
            maps[mapId] = WeakReference(mapClone)
        }

        override fun writeToParcel(out: Parcel, flags: Int) {
            super.writeToParcel(out, flags)
            out.writeInt(mapId.value)
        }

        companion object {
            private val maps = LinkedHashMap<MapId, WeakReference<Map>>()
            @JvmField
            val CREATOR: Parcelable.Creator<SavedState> = object : Parcelable.Creator<SavedState> {
                override fun createFromParcel(parcel: Parcel) = SavedState(parcel)

                override fun newArray(size: Int) = arrayOfNulls<SavedState>(size)
            }
        }
    }
}
