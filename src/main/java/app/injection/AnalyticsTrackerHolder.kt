/*
 * Wraps one AnalyticsTracker so it can be passed around and shared as a single object.
 */
package app.injection

import analytics.AnalyticsTracker

class AnalyticsTrackerHolder(val provider: AnalyticsTracker)
