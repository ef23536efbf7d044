/*
 * Primary result action that forwards to the open-map callback.
 */
package pt.tiago.bubblenight.ui

internal class ResultOverlayPrimaryOpenMap(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onOpenMap()
}
