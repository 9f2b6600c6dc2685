/*
 * Lists six button styles as plain enum constants.
 */
package address.model;

public enum ButtonStyle {
	ACCENT,
	DARK_TRANSPARENT,
	SECONDARY_ACCENT,
	WHITE,
	CLEAR,
	GRAY,
}
