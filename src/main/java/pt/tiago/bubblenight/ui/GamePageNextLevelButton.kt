/*
 * Button click action that forwards straight to the next-level callback.
 */
package pt.tiago.bubblenight.ui

internal class GamePageNextLevelButton(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onNextLevel()
}
