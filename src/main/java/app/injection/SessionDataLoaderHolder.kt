/*
 * Wraps one SessionDataLoader so it can be passed around and shared as a single object.
 */
package app.injection

import app.startup.SessionDataLoader

class SessionDataLoaderHolder(val provider: SessionDataLoader)
