package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

/** Best-ever record for one level. */
@Serializable
data class LevelBest(
    val stars: Int = 0,
    val fewestShots: Int? = null,
    val bestScore: Long = 0L,
)
