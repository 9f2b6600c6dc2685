/*
 * Declares three bare constants, MAIN_SCREEN, FINISH_ORDER_SCREEN and ORDER_EDIT, with no
 * behavior.
 */
package address.model;

public enum OrderScreen2 {
    MAIN_SCREEN,
    FINISH_ORDER_SCREEN,
    ORDER_EDIT
}
