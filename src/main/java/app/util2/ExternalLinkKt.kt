/*
 * Extension on CrewManager that returns Launcher.getInstance() without using the receiver.
 */
package app.util2

fun CrewManager.launcherFor(): Launcher {
    return Launcher.getInstance()
}
