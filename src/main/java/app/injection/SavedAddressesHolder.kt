package app.injection

import com.zenrenix.taxophone.provider.saved_addresses_provider.SavedAddressesProvider

/**
 * Wraps one SavedAddressesProvider instance so it can be passed around and shared as a single object.
 */
class SavedAddressesHolder(val provider: SavedAddressesProvider)
