/*
 * Wraps one NewsRepository so it can be passed around and shared as a single object.
 */
package app.injection

import news.NewsRepository

class NewsRepositoryHolder(val provider: NewsRepository)
