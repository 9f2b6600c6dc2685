package app.di;

/**
 * Declares no members; an empty abstract class with no state.
 */
public abstract class FavoriteBindings {
}
