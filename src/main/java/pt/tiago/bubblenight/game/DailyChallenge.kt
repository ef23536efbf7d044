/*
 * Picks the daily level for a date and difficulty, and builds the key that day's result is stored
 * under.
 */
package pt.tiago.bubblenight.game

import java.time.LocalDate
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.data.RuntimeLevel

object DailyChallenge {
    fun levelId(date: LocalDate, difficulty: Difficulty, levels: List<RuntimeLevel>): String {
        require(levels.isNotEmpty())
        val stable = levels.sortedBy { it.ordinal }
        // Sorting by ordinal makes the pick independent of input order. floorMod keeps the index
        // in range even when the product is negative.
        val epoch = date.toEpochDay() * 317 + difficulty.ordinal * 193L
        return stable[Math.floorMod(epoch, stable.size.toLong()).toInt()].id
    }

    fun resultKey(date: String, difficulty: Difficulty): String = "$date/${difficulty.name}"
}
