/*
 * Callbacks a start screen exposes so a dialog can close it, call out, change settings or retry
 * loading.
 */
package app.contract;

/**
 * A start screen that the network error dialog can act on.
 */
public interface InitialView {
    void closeScreen();

    /** Calls the taxi office. */
    void openExternalLink();

    /** Opens the choice of city or service. */
    void onSettingsChanged();

    /** Tries the start-up requests again. */
    void reloadData();
}
