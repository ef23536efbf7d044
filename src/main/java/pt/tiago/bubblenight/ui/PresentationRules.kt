/*
 * Turns game state into screen positions and spoken text. One function keeps a floating label
 * inside its container, and two build accessibility descriptions from string resources, with the
 * board text reusing the bubble text.
 */
package pt.tiago.bubblenight.ui

import android.content.res.Resources
import java.text.NumberFormat
import pt.tiago.bubblenight.R

internal fun floatingLabelPosition(
    desired: Float,
    available: Float,
    label: Float,
): Float {
    // Room left for the label's start. This is zero when the label is at least as wide as the
    // space, and then the result is always 0.
    val maximum = (available - label).coerceAtLeast(0f)
    // Keep up to 4 units of margin, but at most half the room. For example, available 100 and
    // label 30 give maximum 70 and margin 4, so desired 80 becomes 66.
    val margin = minOf(4f, maximum / 2f)
    return desired.coerceIn(margin, (maximum - margin).coerceAtLeast(margin))
}

internal fun bubbleDescription(
    resources: Resources,
    bubble: UiBubble?,
): String = resources.getString(
    when (bubble?.kind) {
        null -> R.string.bubble_unavailable
        UiBubbleKind.ROCK -> R.string.bubble_rock
        UiBubbleKind.STAR -> R.string.bubble_star
        // A COLOR bubble with no color falls back to the generic text.
        UiBubbleKind.COLOR -> when (bubble.color) {
            null -> R.string.bubble_generic
            UiBubbleColor.BLUE -> R.string.bubble_blue
            UiBubbleColor.PURPLE -> R.string.bubble_purple
            UiBubbleColor.GREEN -> R.string.bubble_green
            UiBubbleColor.ORANGE -> R.string.bubble_orange
            UiBubbleColor.PINK -> R.string.bubble_pink
            UiBubbleColor.CYAN -> R.string.bubble_cyan
        }
    },
)

internal fun boardStateDescription(
    resources: Resources,
    game: UiGame,
): String {
    val current = bubbleDescription(resources, game.currentBubble)
    val next = bubbleDescription(resources, game.nextBubble)
    // Uses the default locale's number format, so 45500 millidegrees reads as 45.5 degrees with
    // the local decimal sign.
    val aim = NumberFormat.getNumberInstance()
        .format(game.preview.angleMilliDegrees / 1_000.0)
    val target = game.preview.targetDescription?.let {
        resources.getString(R.string.board_target, it)
    } ?: resources.getString(R.string.board_no_target)
    return resources.getString(R.string.board_state, current, next, aim, target)
}
