/*
 * Wraps one AuthProvider so it can be passed around and shared as a single object.
 */
package app.injection

import auth.AuthProvider

class AuthProviderHolder(val provider: AuthProvider)
