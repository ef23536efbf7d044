/*
 * Serializable sealed hierarchy of three objective variants, one of which carries a list of color
 * ids.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
sealed interface Objective {
    @Serializable
    data object ClearColors : Objective

    @Serializable
    data class ClearColorSet(val colorIds: List<Int>) : Objective

    @Serializable
    data object RescueStars : Objective
}
