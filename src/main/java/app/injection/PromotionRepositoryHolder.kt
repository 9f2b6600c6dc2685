/*
 * Wraps one PromotionRepository so it can be passed around and shared as a single object.
 */
package app.injection

import app.promotion.PromotionRepository

class PromotionRepositoryHolder(val provider: PromotionRepository)
