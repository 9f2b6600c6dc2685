package app.injection

import app.crews.SettingsStore

/**
 * Wraps one SettingsStore instance so it can be passed around and shared as a single object.
 */
class SettingsHolder(val provider: SettingsStore)
