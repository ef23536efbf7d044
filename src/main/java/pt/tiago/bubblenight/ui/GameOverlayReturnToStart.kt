/*
 * Overlay click action that forwards to the return-to-start callback.
 */
package pt.tiago.bubblenight.ui

internal class GameOverlayReturnToStart(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onReturnToStart()
}
