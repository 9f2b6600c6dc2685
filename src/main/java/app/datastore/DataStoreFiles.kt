/*
 * Builds the path filesDir/datastore/<fileName> from the application context and creates nothing
 * on disk.
 */
@file:JvmName("DataStoreFiles")

package app.datastore

import android.content.Context
import java.io.File

fun Context.resolveFile(fileName: String): File {
    val appContext = applicationContext
    return File(appContext.filesDir, "datastore/$fileName")
}
