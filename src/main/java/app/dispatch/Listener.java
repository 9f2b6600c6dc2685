/*
 * Callback interface whose onResult receives a ComponentResolver.
 */
package app.dispatch;

public interface Listener {
    void onResult(ComponentResolver resolver);
}
