/*
 * Drives a photo picker screen. It checks the photo-read permission for the running Android
 * version, requests it through RxPermissions, and loads photo paths from the shared
 * SelectedPhotosHolder off the main thread into a grid adapter sized from the screen width.
 * Tapping a cell opens that file full-size, and selection callbacks toggle cells. Confirming
 * copies the grid's selection back into the holder before the listener closes. Titles and button
 * styles reach the listener through onUrlLoaded and onButtonStyleChanged. attachView must come
 * before any call that reaches the view, and setFilterText must come before the load it should
 * affect.
 */
package com.zenrenix.taxophone.ui.media_viewer

import analytics.AnalyticsTracker
import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.CustomTarget
import com.bumptech.glide.request.transition.Transition
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.view.view.main_menu.TopBarView
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import app.photos.SelectedPhotosHolder
import imagegrid.ImageGridAdapter
import imageviewer.ImageViewerView
import io.reactivex.Maybe
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import app.log.AppLogger
import app.ui.recyclerdecor.BaseListAdapter
import address.model.ButtonStyle
import app.util3.DisplayUtils
import java.io.File
import javax.inject.Inject

class MediaViewerPresenter(private val context: Context) : MediaViewerView {
    /**
     * When non-empty at load success, this is a file path opened full-size right away, which also
     * hides the action button and makes the restored selection use the WHITE style.
     */
    private var filterText: String? = null
    /**
     * Must be set through attachView before any method that touches the view, since Kotlin throws
     * on reading an unset lateinit.
     */
    private lateinit var view: ImageViewerView
    private var listener: MediaViewerView.MediaViewerCallback? = null
    /**
     * Null until the first successful photo load builds it, and every selection check treats null
     * as nothing selected.
     */
    var adapter: ImageGridAdapter? = null
        private set
    /**
     * Holds the permission and load subscriptions so releaseResources can cancel them together.
     */
    private val disposables = CompositeDisposable()

    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var contentProvider: SelectedPhotosHolder

    @Inject
    lateinit var loggingProvider: AppLogger

    init {
        injectDependencies()
    }

    override fun attachView(view: ImageViewerView) {
        this.view = view
    }

    override fun setListener(listener: MediaViewerView.MediaViewerCallback) {
        this.listener = listener
    }

    override fun getAnalytics(): AnalyticsTracker {
        return analyticsProvider
    }

    override fun isImageShown(): Boolean {
        return view.isImageShown()
    }

    override fun setFilterText(text: String?) {
        filterText = text
    }

    public override fun hasSelectedImages(): Boolean {
        return adapter?.selectedPaths?.isNotEmpty() ?: false
    }

    public override fun hasFilterText(): Boolean {
        return filterText.isNullOrEmpty().not()
    }

    override fun onViewHidden() {}

    /**
     * Clears any full-size image and restores the default title, while the action button reflects
     * whether the grid still has a selection.
     */
    override fun resetViewState() {
        view.showImage(null)
        view.setActionButtonVisible(adapter?.selectedPaths?.isNotEmpty() ?: false)

        showDefaultTitle()
    }

    /**
     * hasImagePermission returns true when the permission is missing, so a missing permission goes
     * to the listener's onRetry and only a granted one loads photos.
     */
    override fun loadImagesOrRequestPermission() {
        if (hasImagePermission()) {
            listener?.onRetry()
            return
        }

        loadImages()
    }

    /**
     * The result is observed on the main thread, where both handlers reach the view, and the
     * subscription is kept for releaseResources.
     */
    override fun requestPermissions(activity: AppCompatActivity) {
        val disposable = createPermissionRequest(activity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onPermissionProcessSuccess, this::onPermissionProcessFailure)

        disposables.add(disposable)
    }

    /**
     * Once disposed, an RxJava CompositeDisposable disposes anything added later at once, so loads
     * or permission requests started after this call deliver nothing.
     */
    public override fun releaseResources() {
        disposables.dispose()
        Glide.get(context).clearMemory()
    }

    public override fun getTopBarAction(): TopBarView.TopBarActionListener =
        TopBarView.TopBarActionListener { this.confirmSelection() }

    /**
     * Clears both the adapter's selection and the shared holder, so a later createAdapter restores
     * nothing, and the grid stays in multi-select mode.
     */
    override fun clearSelection() {
        adapter?.let {
            it.setMultiSelect(true)
            it.selectedPaths.clear()
            it.notifyDataSetChanged()
        }
        view.setActionButtonVisible(false)
        contentProvider.selectedImages.clear()

        showDefaultTitle()
        listener?.onButtonStyleChanged(ButtonStyle.WHITE)
    }

    // True when the image permission still has to be requested.
    private fun hasImagePermission(): Boolean {
        val permission: String
        // API 33 (TIRAMISU) and up use READ_MEDIA_IMAGES and older versions use
        // READ_EXTERNAL_STORAGE. createPermissionRequest and onPermissionProcessSuccess pick the
        // same permission with the condition reversed, and all three must stay in step.
        permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_MEDIA_IMAGES
        }

        return ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED
    }

    /**
     * Replaces the holder contents with the grid's current selection, so with no adapter the
     * holder ends up empty, and only then asks the listener to close.
     */
    private fun confirmSelection() {
        contentProvider.selectedImages.clear()
        adapter?.selectedPaths?.let { contentProvider.selectedImages.addAll(it) }
        listener?.onClose()
    }

    private fun showDefaultTitle() {
        listener?.onUrlLoaded(context.getString(R.string.image_viewer_title))
    }

    private fun createPermissionRequest(activity: AppCompatActivity): Maybe<Permission> {
        val permission: String
        permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_MEDIA_IMAGES
        } else {
            Manifest.permission.READ_EXTERNAL_STORAGE
        }

        // requestEach emits one Permission per name, and doOnNext shows the denial message.
        // lastElement turns the stream into a Maybe of the final result, which completes empty if
        // nothing was emitted, and then neither subscribe handler runs.
        return RxPermissions(activity)
                .requestEach(permission)
                .doOnNext { if (it.name == permission) showPermissionMessage(it) }
                .lastElement()
    }

    private fun showPermissionMessage(request: Permission) {
        if (request.granted) {
            return
        }

        // A denial that may still be asked about again gets the forbidden message, while one where
        // the system will no longer show the dialog gets the rejected message.
        val res = if (request.shouldShowRequestPermissionRationale) {
            R.string.image_viewer_permission_forbidden_msg
        } else {
            R.string.image_viewer_permission_rejected_msg
        }

        view.showMessage(context.getString(res))
    }

    private fun loadImages() {
        // Paths are fetched on an IO thread and delivered on the main thread, where the success
        // handler touches the view.
        val disposable = contentProvider.loadPhotos()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onImagesLoadSuccess, this::onImagesLoadFailure)

        disposables.add(disposable)
    }

    private fun onPermissionProcessSuccess(request: Permission) {
        val permission: String
        permission = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            Manifest.permission.READ_EXTERNAL_STORAGE
        } else {
            Manifest.permission.READ_MEDIA_IMAGES
        }

        // Photos load only for a granted result, since a denial was already reported by
        // showPermissionMessage.
        if (request.name == permission && request.granted) {
            loadImages()
        }
    }

    private fun onPermissionProcessFailure(e: Throwable) {
        loggingProvider.logException(e)
        view.showMessage(context.resources.getString(R.string.image_viewer_permission_error_msg))
    }

    private fun onImagesLoadSuccess(images: ArrayList<String>) {
        view.hideProgress()
        view.setEmptyState(images.isEmpty())

        if (filterText != null && filterText!!.isNotEmpty()) {
            loadImage(filterText!!)
            view.setActionButtonVisible(false)
            listener?.onUrlLoaded(shortenFileName(filterText!!))
        }

        // createAdapter computes the column count from the same screen width, so item size and
        // column count agree.
        view.setAdapter(createAdapter(images), computeColumnCount())
    }

    private fun onImagesLoadFailure(e: Throwable) {
        loggingProvider.logException(e)
        view.showMessage(context.resources.getString(R.string.image_viewer_images_load_error_msg))
    }

    private fun createAdapter(images: ArrayList<String>): ImageGridAdapter {
        val adapter = ImageGridAdapter(context)

        adapter.setItemSize(computeItemSize(computeColumnCount()))
        adapter.setItems(images)
        adapter.setItemClickListener(createItemClickHandler())

        adapter.setMultiSelect(true)
        adapter.setSelectionListener(createClickListener())

        // Assigned before the selection is restored so hasSelectedImages and the selection
        // callbacks see this adapter.
        this.adapter = adapter

        // Restores the selection kept in the shared holder. The action button shows only when no
        // filter path is open, and the style is WHITE with a filter path and CLEAR otherwise.
        val selectedImages = this.contentProvider.selectedImages
        if (selectedImages != null && selectedImages.isNotEmpty()) {
            adapter.selectedPaths.clear()
            adapter.selectedPaths.addAll(selectedImages)
            adapter.setMultiSelect(true)

            view.setActionButtonVisible(filterText.isNullOrEmpty())
            if (!filterText.isNullOrEmpty()) {
                listener?.onButtonStyleChanged(ButtonStyle.WHITE)
            }
            else {
                listener?.onButtonStyleChanged(ButtonStyle.CLEAR)
            }
        }

        return adapter
    }

    private fun createItemClickHandler(): BaseListAdapter.ItemClickListener {
        return BaseListAdapter.ItemClickListener { position: Int -> this.handleItemClick(position) }
    }

    private fun createClickListener(): ImageGridAdapter.SelectionListener {
        return object : ImageGridAdapter.SelectionListener {
            override fun onSelectionChanged(pos: Int) {
                // The false payload makes notifyItemChanged a partial rebind of just that cell.
                // The title then shows the new count, and the action button follows whether
                // anything stays selected.
                adapter!!.toggleSelection(pos)
                adapter!!.notifyItemChanged(pos, false)

                updateSelectionCount()
                view.setActionButtonVisible(hasSelectedImages())
            }
        }
    }

    private fun handleItemClick(position: Int) {
        // A missing adapter, a position past the end, and a null or empty path are all ignored.
        if (adapter == null || position >= adapter!!.items.size) {
            return
        }

        val path = adapter!!.items[position]
        if (path == null || path.isEmpty()) {
            return
        }

        loadImage(path)
        view.setActionButtonVisible(false)

        listener?.onUrlLoaded(shortenFileName(path))
    }

    private fun loadImage(path: String) {
        val height = DisplayUtils.getScreenHeight()
        val width = DisplayUtils.getScreenWidth()

        // Loads the local file as a bitmap scaled to the screen size, caching both source and
        // result on disk. The bitmap goes to the view, and any exception from showImage is logged
        // instead of thrown.
        Glide.with(context)
                .asBitmap()
                .load(Uri.fromFile(File(path)))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .error(R.drawable.ic_photo_load_error)
                .apply(RequestOptions().override(width, height))
                .into(object : CustomTarget<Bitmap>() {
                    override fun onResourceReady(bitmap: Bitmap, transition: Transition<in Bitmap>?) {
                        try {
                            view.showImage(bitmap)
                        }
                        catch (e: Exception) {
                            loggingProvider.logException(e)
                        }
                    }

                    override fun onLoadCleared(placeholder: Drawable?) {}
                })
    }

    /**
     * Drops everything up to and including the first slash, then keeps the first and last ten
     * characters around "..." if the rest is longer than 25. For
     * "/storage/emulated/0/Pictures/holiday_photo.jpg" the slash is at index 0, leaving 45
     * characters, so the result is "storage/em..._photo.jpg". A name with no slash is returned
     * unchanged whatever its length.
     */
    private fun shortenFileName(_name: String): String {
        var name = _name

        if (name.isNotEmpty()) {
            val slashPosition = name.indexOf("/")
            if (slashPosition > -1) {
                name = name.substring(slashPosition + 1).trim()
                if (name.length > 25) {
                    val prefix = name.substring(0, 10).trim()
                    val suffix = name.substring(name.length - 10).trim()
                    name = "$prefix...$suffix"
                }
            }
        }

        return name
    }

    /**
     * Splits the grid width evenly over the columns, so a 1048-pixel grid with 3 columns gives
     * 349-pixel cells. A non-positive width uses the start-size dimension instead.
     */
    private fun computeItemSize(columnCount: Int): Int {
        val dimension: Int
        val width = computeGridWidth()

        dimension = if (width > 0) {
            width / columnCount
        }
        else {
            context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        }

        return dimension
    }

    /**
     * Integer division gives how many start-size cells fit across, so a 1048-pixel grid with a
     * 300-pixel start size gives 3. A non-positive width falls back to 2.
     */
    private fun computeColumnCount(): Int {
        val count: Int
        val width = computeGridWidth()

        count = if (width > 0) {
            width / context.resources.getDimension(R.dimen.image_viewer_image_start_size).toInt()
        }
        else {
            2
        }

        return count
    }

    /**
     * Screen width less the margin on both sides, so a 1080-pixel screen with a 16-pixel margin
     * gives 1048.
     */
    private fun computeGridWidth(): Int {
        val margin = context.resources.getDimension(R.dimen.octa_1_margin).toInt()
        return DisplayUtils.getScreenWidth() - margin * 2
    }

    /**
     * Shows the formatted count as the title. At zero it is overwritten at once by the default
     * title with the WHITE style, and otherwise the style is CLEAR.
     */
    private fun updateSelectionCount() {
        val size = adapter!!.selectedPaths.size.coerceAtLeast(0)
        val text = String.format(context.getString(R.string.image_viewer_selection_count), size)
        listener?.onUrlLoaded(text)

        if (size <= 0) {
            showDefaultTitle()
            listener?.onButtonStyleChanged(ButtonStyle.WHITE)
        }
        else {
            listener?.onButtonStyleChanged(ButtonStyle.CLEAR)
        }
    }

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    companion object
}
