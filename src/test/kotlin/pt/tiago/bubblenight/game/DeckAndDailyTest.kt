/*
 * Checks that EndlessDeck and DailyChallenge depend only on their seed or date. The same seed or
 * date gives the same choice whatever the input order, and another seed or the next day changes
 * it. A later wave of an existing run follows the order stored in the run.
 */
package pt.tiago.bubblenight.game

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.RuntimeLevel

class DeckAndDailyTest {
    /**
     * Eight levels with ids level-0001 to level-0008 and ordinals 1 to 8; every other field is the
     * same for all of them.
     */
    private val levels = (1..8).map { RuntimeLevel("level-%04d".format(it), it, "orbit-01", "Nível $it", "family", emptyList(), 1, emptyMap()) }
    private val medium = Difficulty.MEDIUM

    @Test
    fun sameSeedOrDatePicksTheSameIds() {
        val seed = "00000000deadbeef"
        val deck = EndlessDeck.choose(levels, seed, medium, 0)
        // Reversing the input list yields an equal deck, so the order comes from the seed, not
        // from the list order.
        assertEquals(deck, EndlessDeck.choose(levels.reversed(), seed, medium, 0))
        // The deck is a permutation of all eight medium variant ids: none is dropped or repeated.
        assertEquals(levels.map { "${it.id}-medium" }.toSet(), deck.orderedVariantIds.toSet())
        // For these eight levels, a different seed gives a different order.
        assertNotEquals(deck.orderedVariantIds, EndlessDeck.choose(levels, "0123456789abcdef", medium, 0).orderedVariantIds)
        // The next wave of a run keeps the run's order.
        val run = EndlessRunSnapshot("run", seed, medium, deck.orderedVariantIds, cursor = 0, score = 0)
        // With a run snapshot at wave index 1, the chosen variant is the second id of the run's
        // stored order.
        assertEquals(deck.orderedVariantIds[1], EndlessDeck.choose(levels, seed, medium, 1, run).variantId)

        val date = LocalDate.of(2024, 2, 29)
        val daily = DailyChallenge.levelId(date, medium, levels)
        assertEquals(daily, DailyChallenge.levelId(date, medium, levels.reversed()))
        // For these eight levels, the next day gives a different level id.
        assertNotEquals(daily, DailyChallenge.levelId(date.plusDays(1), medium, levels))
    }
}
