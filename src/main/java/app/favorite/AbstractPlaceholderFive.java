/*
 * Empty abstract class; it declares no fields, methods or constructors.
 */
package app.favorite;

public abstract class AbstractPlaceholderFive {
}
