/*
 * No explicit codes are given, so the ordinals follow declaration order, with NONE as 0.
 */
package ui.feedbacks.screen

/**
 * The contact channels of the feedback screen, one row each; NONE is a row not bound yet.
 */
enum class FeedbackType {
    NONE,
    PHONE,
    MAIL,
    WHATSAPP,
    VIBER,
    VK,
    TELEGRAM,
    OK,
    INSTAGRAM,
    FACEBOOK
}
