package app.injection

import com.zenrenix.taxophone.api.double_gis.AllaLinApiService

/**
 * Wraps one AllaLinApiService instance so it can be passed around and shared as a single object.
 */
class DoubleGisHolder(val service: AllaLinApiService)
