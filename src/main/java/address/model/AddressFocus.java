/*
 * Enumerates the address focus states, including departure entrance and favorite.
 */
package address.model;

public enum AddressFocus {
	DEPARTURE,
	DEPARTURE_ENTRANCE_IN_FOCUS,
	ARRIVAL,
	NONE,
	FAVORITE
}
