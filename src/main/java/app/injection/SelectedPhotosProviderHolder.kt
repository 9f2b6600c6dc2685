/*
 * Wraps one SelectedPhotosHolder so it can be passed around and shared as a single object.
 */
package app.injection

import app.photos.SelectedPhotosHolder

class SelectedPhotosProviderHolder(val provider: SelectedPhotosHolder)
