/*
 * Lists five route address kinds, from departure through favorite.
 */
package address.model;

public enum RouteAddressKind {
	DEPARTURE,
	ARRIVAL,
	SUGGESTED,
	STOP,
	FAVORITE
}
