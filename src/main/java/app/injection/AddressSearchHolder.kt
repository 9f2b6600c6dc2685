package app.injection

import app.search2.AddressSearchManager

/**
 * Wraps one AddressSearchManager instance so it can be passed around and shared as a single object.
 */
class AddressSearchHolder(val provider: AddressSearchManager)
