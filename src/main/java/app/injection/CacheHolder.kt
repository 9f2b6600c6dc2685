package app.injection

import app.cache.CacheManager

/**
 * Wraps one CacheManager instance so it can be passed around and shared as a single object.
 */
class CacheHolder(val provider: CacheManager)
