package app.injection

import requirements.RequirementsRepository

/**
 * Wraps one RequirementsRepository instance so it can be passed around and shared as a single object.
 */
class RequirementsHolder(val provider: RequirementsRepository)
