/*
 * Result overlay action that forwards to the open-map callback.
 */
package pt.tiago.bubblenight.ui

internal class ResultOverlayOpenMap(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onOpenMap()
}
