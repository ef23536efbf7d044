/*
 * Pairs one Cell with one Bubble as a single serializable value, compared by both.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class CellBubble(val cell: Cell, val bubble: Bubble)
