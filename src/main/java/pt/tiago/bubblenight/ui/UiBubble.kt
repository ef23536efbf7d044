/*
 * Grid bubble; a COLOR kind with a null color reads as generic.
 */
package pt.tiago.bubblenight.ui

data class UiBubble(
    val row: Int,
    val column: Int,
    val kind: UiBubbleKind = UiBubbleKind.COLOR,
    val color: UiBubbleColor? = null,
    val id: String = "",
)
