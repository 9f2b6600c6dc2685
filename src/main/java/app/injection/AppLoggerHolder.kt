/*
 * Wraps one AppLogger so it can be passed around and shared as a single object.
 */
package app.injection

import app.log.AppLogger

class AppLoggerHolder(val provider: AppLogger)
