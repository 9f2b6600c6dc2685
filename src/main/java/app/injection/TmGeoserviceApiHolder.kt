/*
 * Wraps one TMGeoserviceApiService, already built when the holder is made, so it can be shared as
 * one object.
 */
package app.injection

import com.zenrenix.taxophone.api.tmgeoservice.TMGeoserviceApiService

class TmGeoserviceApiHolder(val service: TMGeoserviceApiService)
