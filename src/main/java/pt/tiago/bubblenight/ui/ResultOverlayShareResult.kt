/*
 * Result overlay action that forwards to the share-result callback.
 */
package pt.tiago.bubblenight.ui

internal class ResultOverlayShareResult(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onShareResult()
}
