package app.injection

import crewtypes.CrewTypeManager

/**
 * Wraps one CrewTypeManager instance so it can be passed around and shared as a single object.
 */
class CrewTypeHolder(val provider: CrewTypeManager)
