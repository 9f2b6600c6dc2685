package app.injection

import app.language.LanguageManager

/**
 * Wraps one LanguageManager instance so it can be passed around and shared as a single object.
 */
class LanguageHolder(val provider: LanguageManager)
