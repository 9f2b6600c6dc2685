/*
 * Builds POST requests that upload an image to the "me/staging_resources" graph path, always
 * sending it under the "file" key with the MIME type fixed to image/png. createFromUri sends a
 * file Uri that has a path on to createFromFile, which opens the file read-only as a descriptor.
 * It sends a content Uri as the Uri itself, and throws for any other scheme.
 */
package app.sybevo

import android.net.Uri
import android.os.Bundle
import android.os.ParcelFileDescriptor

import java.io.File
import java.io.FileNotFoundException

import com.facebook.AccessToken
import com.facebook.FacebookException
import com.facebook.GraphRequest
import com.facebook.HttpMethod
import com.facebook.internal.Utility

object StagingUploads {
  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun createFromUri(session: AccessToken?, imageUri: Uri, callback: GraphRequest.Callback?): GraphRequest {
    val imagePath = imageUri.path
    return when {
      // A file Uri whose path is null skips this branch and, since it is not a content Uri, falls
      // through to the exception.
      Utility.isFileUri(imageUri) && imagePath != null ->
        createFromFile(session, File(imagePath), callback)
      Utility.isContentUri(imageUri) ->
        GraphRequest(
            session,
            "me/staging_resources",
            Bundle(1).apply {
              putParcelable("file", GraphRequest.ParcelableResourceWithMimeType(imageUri, "image/png"))
            },
            HttpMethod.POST,
            callback)
      else ->
        throw FacebookException("The image Uri must be either a file:// or content:// Uri")
    }
  }

  @JvmStatic
  @Throws(FileNotFoundException::class)
  fun createFromFile(session: AccessToken?, file: File?, callback: GraphRequest.Callback?): GraphRequest =
      GraphRequest(
          session,
          "me/staging_resources",
          Bundle(1).apply {
            // The file is opened here, when the request is built rather than when it is sent, and
            // a file that cannot be opened raises the declared FileNotFoundException.
            putParcelable(
                "file",
                GraphRequest.ParcelableResourceWithMimeType(
                    ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY),
                    "image/png"))
          },
          HttpMethod.POST,
          callback)
}
