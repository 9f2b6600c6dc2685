package app.injection

import settings2.JaldaToRepository

/**
 * Wraps one JaldaToRepository instance so it can be passed around and shared as a single
 * object.
 */
class JaldaToRepositoryHolder(val provider: JaldaToRepository)
