/*
 * Primary result action that forwards to the restart callback.
 */
package pt.tiago.bubblenight.ui

internal class ResultOverlayPrimaryRestart(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onRestart()
}
