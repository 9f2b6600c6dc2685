/*
 * Declares an empty abstract class with no fields or methods.
 */
package app.chat;

public abstract class MenuBaseItem {
}
