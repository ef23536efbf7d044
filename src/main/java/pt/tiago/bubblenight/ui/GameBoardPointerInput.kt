/*
 * Turns one board gesture into aim and shoot callbacks: a press starts aiming from the pivot (9,
 * 29) in 18 by 32 logical units, drags re-aim, and a release inside the board may fire. State
 * values are read at each use, so changes made during the gesture apply at once.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.PointerEventPass

internal suspend fun AwaitPointerEventScope.gameBoardPointerInput(
    enabledState: State<Boolean>,
    callbackState: State<UiCallbacks>,
    latestGame: State<UiGame>,
) {
    val down = awaitFirstDown()
    if (!enabledState.value) return
    val downPoint = logicalPoint(down.position)
    // Presses below y 27 or off the sides start no aim, so a press at (9, 28) is ignored.
    if (downPoint.y !in 0f..27f || downPoint.x !in 0f..18f) return
    var lastAngle = angleFor(downPoint, 9f, 29f) ?: return
    callbackState.value.onAimChanged(lastAngle)
    var insideAtRelease = false
    while (true) {
        val event = awaitPointerEvent(PointerEventPass.Main)
        // Stop once the original pointer is missing from the event.
        val change = event.changes.firstOrNull { it.id == down.id } ?: break
        if (change.isConsumed || !enabledState.value) break
        val point = logicalPoint(change.position)
        if (change.pressed) {
            // Re-aim only while the pointer stays above the launcher row.
            if (point.y < 29f - 0.8f) angleFor(point, 9f, 29f)?.let {
                lastAngle = it
                callbackState.value.onAimChanged(lastAngle)
            }
            change.consume()
        } else {
            val releaseAngle = angleFor(point, 9f, 29f)
            // A release counts as inside only within 0..18 by 0..29 and with a non-null angle;
            // otherwise nothing fires.
            insideAtRelease = point.x in 0f..18f && point.y in 0f..29f && releaseAngle != null
            if (releaseAngle != null && insideAtRelease) {
                lastAngle = releaseAngle
                callbackState.value.onAimChanged(lastAngle)
            }
            change.consume()
            break
        }
    }
    // No shot if input was disabled meanwhile or precise aim is on, though aim updates were
    // already sent.
    if (insideAtRelease && enabledState.value && !latestGame.value.preciseAim) {
        callbackState.value.onShoot(lastAngle)
    }
}

// Maps a pixel position to the 18 x 32 logical board.
private fun AwaitPointerEventScope.logicalPoint(position: Offset): UiPoint =
    UiPoint(
        x = (position.x / size.width.toFloat()) * 18f,
        y = (position.y / size.height.toFloat()) * 32f,
    )
