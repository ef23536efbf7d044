package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

/**
 * An ordered explanation of the steps inside one turn.
 */
@Serializable
sealed interface TurnEvent {

    /** A bubble of [colorId] placed at [cell]. */
    @Serializable
    data class Placed(val cell: Cell, val colorId: Int) : TurnEvent

    /** Cells cleared by a match. */
    @Serializable
    data class Matched(val cells: List<Cell>) : TurnEvent

    /** Cells that dropped, with the rock and color counts among them. */
    @Serializable
    data class Dropped(val cells: List<Cell>, val rocks: Int, val colors: Int) : TurnEvent

    /** Number of bubbles rescued. */
    @Serializable
    data class Rescued(val count: Int) : TurnEvent

    /** Points awarded, with the multiplier and an optional unused-shot bonus. */
    @Serializable
    data class Scored(val points: Long, val multiplier: Int, val unusedShotBonus: Long = 0L) : TurnEvent

    /**
     * The run was won. As a data object it carries no fields, so every Won is equal to every other
     * Won and prints as its name.
     */
    @Serializable
    data object Won : TurnEvent

    /** The run ended for the given [reason]. */
    @Serializable
    data class Lost(
        val reason: LossReason,
    ) : TurnEvent
}
