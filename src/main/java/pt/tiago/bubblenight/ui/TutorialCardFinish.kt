/*
 * Tutorial card action that forwards to the finish-tutorial callback.
 */
package pt.tiago.bubblenight.ui

internal class TutorialCardFinish(
    private val callbacks: UiCallbacks,
) : () -> Unit {
    override fun invoke() = callbacks.onFinishTutorial()
}
