/*
 * Deletes a file's MediaStore entry and reports whether the file is then gone. From Android 10 the
 * match uses the image display name; before that it uses the absolute path in the files
 * collection.
 */
package app.util

import android.content.Context
import android.net.Uri
import android.os.Build
import android.provider.MediaStore

import java.io.File

@Suppress("DEPRECATION")
fun File.deleteFile(context: Context): Boolean {
	val resolver = context.contentResolver

	val collection: Uri
	val selectionClause: String
	val selectionArgs: Array<String>

	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
		collection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
		selectionClause = MediaStore.Images.Media.DISPLAY_NAME + "=?"
		selectionArgs = arrayOf(name)
	} else {
		collection = MediaStore.Files.getContentUri("external")
		selectionClause = MediaStore.Files.FileColumns.DATA + "=?"
		selectionArgs = arrayOf(absolutePath)
	}

	resolver.delete(collection, selectionClause, selectionArgs)

	// Success depends on the file's absence, not on the resolver's deleted-row count.
	return !exists()
}
