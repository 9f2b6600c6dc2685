/*
 * Declares five bare constants, MAXIMIZED through STATUS, carrying no behavior.
 */
package address.model;

public enum BottomSheetState {
    MAXIMIZED,
    EXPANDED,
    SELECTION,
    COLLAPSED,
    STATUS,
}
