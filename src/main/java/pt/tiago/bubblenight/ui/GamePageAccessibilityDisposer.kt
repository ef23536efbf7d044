/*
 * Removes the touch-exploration listener when the Compose effect is disposed, and does nothing
 * when no AccessibilityManager was supplied.
 */
package pt.tiago.bubblenight.ui

import android.view.accessibility.AccessibilityManager
import androidx.compose.runtime.DisposableEffectResult

internal class GamePageAccessibilityDisposer(
    private val accessibility: AccessibilityManager?,
    private val listener: AccessibilityManager.TouchExplorationStateChangeListener,
) : DisposableEffectResult {
    override fun dispose() {
        accessibility?.removeTouchExplorationStateChangeListener(listener)
    }
}
