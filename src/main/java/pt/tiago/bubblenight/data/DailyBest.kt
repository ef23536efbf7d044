/*
 * Serializable record of a day's best stars, score and fewest shots.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable

@Serializable
data class DailyBest(val stars: Int, val score: Long, val fewestShots: Int)
