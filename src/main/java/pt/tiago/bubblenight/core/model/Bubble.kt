package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

/**
 * A party-pool bubble: a [Color] with a palette color index (`0..5`), a [Rock] or a [Star].
 */
@Serializable
sealed interface Bubble {
    /** A colored bubble — palette color index `0..5`. */
    @Serializable
    data class Color(val id: Int) : Bubble {
        init {
            // Ids outside 0..5 throw IllegalArgumentException, so a stored bad id also fails
            // deserialization.
            require(id in 0 until 6) { "Unknown color id: $id" }
        }
    }

    /** The party-pool rock. */
    @Serializable
    data object Rock : Bubble

    /** The star bubble. */
    @Serializable
    data object Star : Bubble
}
