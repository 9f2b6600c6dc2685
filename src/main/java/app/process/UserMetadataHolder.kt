package app.process

import com.google.firebase.crashlytics.internal.metadata.UserMetadata

/**
 * Holds a UserMetadata instance privately. The class exposes no members.
 */
class UserMetadataHolder(private val userMetadata: UserMetadata)
