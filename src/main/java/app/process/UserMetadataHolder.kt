package app.process

import n6.l_2

/**
 * Holds an l_2 instance privately. The class exposes no members.
 */
class UserMetadataHolder(private val userMetadata: l_2)
