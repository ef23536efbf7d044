/*
 * Click action that forwards directly to the resume callback.
 */
package pt.tiago.bubblenight.ui

internal class GamePageResume(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onResume()
}
