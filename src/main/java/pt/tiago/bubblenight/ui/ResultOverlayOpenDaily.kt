/*
 * Result overlay action that forwards to the open-daily callback.
 */
package pt.tiago.bubblenight.ui

internal class ResultOverlayOpenDaily(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onOpenDaily()
}
