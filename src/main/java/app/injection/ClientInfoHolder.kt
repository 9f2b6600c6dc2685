package app.injection

import app.client.ClientInfoRepository

/**
 * Wraps one ClientInfoRepository instance so it can be passed around and shared as a single object.
 */
class ClientInfoHolder(val provider: ClientInfoRepository)
