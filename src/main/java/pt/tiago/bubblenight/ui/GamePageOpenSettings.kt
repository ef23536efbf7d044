/*
 * Click action that forwards to the open-settings callback, nothing more.
 */
package pt.tiago.bubblenight.ui

internal class GamePageOpenSettings(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onOpenSettings()
}
