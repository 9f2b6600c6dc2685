package app.injection

import com.zenrenix.taxophone.api.zenrenix.TaxophoneApiService

/**
 * Wraps one TaxophoneApiService instance so it can be passed around and shared as a single object.
 */
class TaxophoneApiHolder(val service: TaxophoneApiService)
