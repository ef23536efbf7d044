/*
 * One animation step for the board view: an id like the one onAnimationFinished takes, a path,
 * bubbles before and after, and a duration defaulting to 260 ms.
 */
package pt.tiago.bubblenight.ui

data class UiAnimationEvent(
    val id: Long,
    val kind: UiEventKind,
    val bubble: UiBubble? = null,
    val from: UiPoint? = null,
    val to: UiPoint? = null,
    val trajectory: List<UiPoint> = emptyList(),
    val before: List<UiBubble> = emptyList(),
    val after: List<UiBubble> = emptyList(),
    val affected: List<UiBubble> = emptyList(),
    val durationMillis: Int = 260,
    val points: Long = 0,
    val multiplier: Int = 1,
)
