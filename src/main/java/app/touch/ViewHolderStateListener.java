/*
 * TrackItemTouchCallback calls onItemCleared when a drag or swipe starts and onItemSelected when
 * it ends.
 */
package app.touch;

public interface ViewHolderStateListener {
    void onItemSelected();
    void onItemCleared();
}
