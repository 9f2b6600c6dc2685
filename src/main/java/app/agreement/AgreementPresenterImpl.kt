/*
 * Loads the signed agreement as a bitmap for an on-screen preview and saves the agreement PDF to
 * the Downloads folder. loadPreview asks the order controller for the bitmap on the io scheduler
 * and delivers it on the main thread, where the view gets either a tinted copy or the original
 * plus a save action. Saving writes through MediaStore on Android Q and later, and below Q writes
 * a file directly once the write-storage permission is held. Every subscription goes into one
 * CompositeDisposable that onViewDestroyed clears. attachView must run before any other call,
 * because the view field is lateinit.
 */
package app.agreement

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.agreement.AgreementPresenter
import app.agreement.AgreementView
import app.log.AppLogger
import app.order.OrderController
import app.util3.SystemUtils
import analytics.AnalyticsTracker
import com.tbruyelle.rxpermissions2.Permission
import com.tbruyelle.rxpermissions2.RxPermissions
import io.reactivex.Completable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import com.zenrenix.taxophone.utils.BitmapUtils
import java.io.File
import java.io.FileOutputStream
import java.net.URL
import javax.inject.Inject

/**
 * The context supplies strings, colors, the content resolver and activity starts, and the
 * permission request casts it to AppCompatActivity, so it must be an activity when that path runs.
 */
internal class AgreementPresenterImpl(private val context: Context) : AgreementPresenter {
    @Inject
    lateinit var analyticsProvider: AnalyticsTracker

    @Inject
    lateinit var loggingProvider: AppLogger

    @Inject
    lateinit var orderProvider: OrderController

    init {
        // Injection runs during construction, so the three @Inject fields are filled before any
        // presenter method can read them.
        injectDependencies()
    }

    private lateinit var view: AgreementView

    /**
     * clear() disposes the current subscriptions but keeps the container usable, so a new view can
     * start loads again later.
     */
    private val disposables = CompositeDisposable()

    /**
     * Each read returns a fresh lambda that calls saveAgreement.
     */
    private val saveAction: () -> Unit
        get() = { saveAgreement() }

    /**
     * requestEach emits one Permission result per requested name, and doOnNext shows a denial
     * message for it. lastElement turns the stream into a Maybe of the final result, which
     * completes empty if nothing was emitted.
     */
    private fun requestStoragePermission(activity: AppCompatActivity) = RxPermissions(activity)
        .requestEach(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        .doOnNext { if (it.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) handlePermissionDenied(it) }
        .lastElement()

    override fun loadPreview() {
        // The indicator is shown before the request, and both the success and failure callbacks
        // hide it again.
        view.setLoadingVisible(true)

        disposables.add(
            orderProvider.loadAgreement()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onBitmapLoadSuccess, ::onBitmapLoadFailure)
        )
    }

    private fun onBitmapLoadFailure(e: Throwable) {
        view.setLoadingVisible(false)
        view.showMessage(context.getString(R.string.download_agreement_error), null, null)
        loggingProvider.logException(e)
    }

    private fun onBitmapLoadSuccess(bitmap: Bitmap) {
        // The save action is installed only after a successful load, so saving is offered only
        // once a preview exists.
        view.setSaveAction(saveAction)
        view.setLoadingVisible(false)

        // In dark theme the bitmap is wrapped in a drawable, tinted, and redrawn at the original
        // width and height, so the preview keeps its size.
        if (SystemUtils.isDarkThemeActive()) {
            val colorTaint = ContextCompat.getColor(context, R.color.custom_cancel_reason_color)
            val tintedDrawable = BitmapUtils.applyTint(BitmapDrawable(context.resources, bitmap), colorTaint)
            view.setPreviewBitmap(BitmapUtils.drawableToBitmap(tintedDrawable, bitmap.width, bitmap.height))
        } else {
            view.setPreviewBitmap(bitmap)
        }
    }

    fun setView(view: AgreementView) {
        this.view = view
    }

    override fun onViewDestroyed() {
        // Clearing first stops pending load and download callbacks from reaching a destroyed view.
        // The controller then drops its agreement.
        disposables.clear()
        orderProvider.clearAgreement()
    }

    override fun attachView(v: AgreementView) {
        setView(v)
    }

    override val analytics: AnalyticsTracker
        get() = analyticsProvider

    fun injectDependencies() {
        TaxophoneApplication.getApplication().injector.apiService.inject(this)
    }

    private fun onPermissionProcessFailure(e: Throwable) {
        loggingProvider.logException(e)
        view.showMessage(context.getString(R.string.image_viewer_permission_error_msg), null, null)
    }

    /**
     * A denial has already been reported by handlePermissionDenied inside the request chain, so
     * this method acts only on a granted write permission. It then calls saveAgreement again,
     * which re-enters downloadToExternalStorage with the permission now held.
     */
    private fun onPermissionProcessSuccess(permission: Permission) {
        if ((permission.name == Manifest.permission.WRITE_EXTERNAL_STORAGE) && permission.granted) {
            saveAgreement()
        }
    }

    private fun handlePermissionDenied(permission: Permission) {
        if (!permission.granted) {
            // When shouldShowRequestPermissionRationale is true the forbidden message is used;
            // otherwise the rejected message is shown.
            val errMsg = if (permission.shouldShowRequestPermissionRationale)
                R.string.image_viewer_permission_forbidden_msg else R.string.image_viewer_permission_rejected_msg
            view.showMessage(context.getString(errMsg), null, null)
        }
    }

    private fun subscribeToPermissionResults() {
        disposables.add(
            requestStoragePermission(context as AppCompatActivity)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(::onPermissionProcessSuccess, ::onPermissionProcessFailure)
        )
    }

    private fun isStoragePermissionGranted(): Boolean {
        // From Q on this returns true without checking the grant.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
    }

    private fun downloadToExternalStorage(url: String, fileName: String) {
        // Without the permission the method only starts the request and returns. The save is
        // retried from onPermissionProcessSuccess.
        if (!isStoragePermissionGranted()) {
            subscribeToPermissionResults()
            return
        }

        // FileOutputStream truncates any existing agreement.pdf in Downloads, so a repeat save
        // replaces the earlier file.
        val file = File(
            Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName
        )

        // The network read and the file write run on the io scheduler; the message is shown on the main thread.
        disposables.add(
            Completable.fromAction {
                URL(url).openStream().use { input ->
                    FileOutputStream(file).use { output ->
                        input.copyTo(output)
                    }
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The message action opens the chooser without a uri, because this path has no
                    // content uri for the file.
                    view.showMessage(
                        context.getString(R.string.download_agreement_share_msg), context.getString(R.string.download_agreement_open_title),
                        { openFileChooser() }
                    )
                }, { e ->
                    loggingProvider.logException(e)
                    view.showMessage(context.getString(R.string.download_agreement_error), null, null)
                })
        )
    }

    private fun downloadToMediaStore(context: Context, url: String, fileName: String) {
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
            put(MediaStore.MediaColumns.MIME_TYPE, "application/pdf") // можно image/jpeg и т.д.
            put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        }

        val resolver = context.contentResolver
        // The insert runs on the calling thread before the Completable is built. It may return
        // null.
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)

        disposables.add(
            Completable.fromAction {
                // With a null uri nothing is copied, and the Completable still completes, so the
                // success branch runs.
                uri?.let {
                    URL(url).openStream().use { input ->
                        resolver.openOutputStream(it).use { output ->
                            input.copyTo(output!!)
                        }
                    }
                }
            }
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({
                    // The uri from the insert is passed on, so the chooser can offer viewers for
                    // the saved row.
                    view.showMessage(context.getString(R.string.download_agreement_share_msg),
                        context.getString(R.string.download_agreement_open_title),
                        { openFileChooser(uri) })
                }, { e ->
                    loggingProvider.logException(e)
                    view.showMessage(context.getString(R.string.download_agreement_error), null, null)
                })
        )
    }


    /**
     * With the saved file's uri, offers the apps that can view it; without one (the pre-Q file in
     * Downloads, which has no shareable uri), offers a file picker.
     */
    private fun openFileChooser(uri: Uri? = null) {
        val intent = Intent(if (uri != null) Intent.ACTION_VIEW else Intent.ACTION_GET_CONTENT).apply {
            setDataAndType(
                uri ?: Uri.parse(Environment.DIRECTORY_DOWNLOADS),
                "application/pdf"
            )
            // The read grant lets the receiving app open the content uri without its own storage
            // permission.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
        context.startActivity(if (uri != null) Intent.createChooser(intent, null) else intent)
    }

    /**
     * Both branches download from orderProvider.agreementPath under the fixed name agreement.pdf.
     * Only the storage mechanism depends on the SDK level.
     */
    fun saveAgreement() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val pdfUrl = orderProvider.agreementPath
            downloadToMediaStore(context, pdfUrl, "agreement.pdf")
        } else {
            downloadToExternalStorage(orderProvider.agreementPath, "agreement.pdf")
        }
    }
}
