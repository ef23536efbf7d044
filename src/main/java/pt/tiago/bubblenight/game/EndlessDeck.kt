/*
 * Chooses the level variant an endless run plays at each wave. Waves fall into tiers starting at
 * 0, 5, 10 and 20, and each tier draws from its own ordinal range. Within a tier, the variants are
 * shuffled once per cycle from the run seed and walked in order. A previous snapshot's order is
 * reused when it still belongs to the same tier, cycle and variant set.
 */
package pt.tiago.bubblenight.game

import kotlin.math.max
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.random.SplitMix64
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.RuntimeLevel

object EndlessDeck {
    /**
     * The cycle's full order, which a caller can store in a snapshot, and the variant for the
     * requested wave.
     */
    data class Selection(val orderedVariantIds: List<String>, val variantId: String)

    fun choose(
        levels: List<RuntimeLevel>,
        seedHex: String,
        difficulty: Difficulty,
        waveIndex: Long,
        previous: EndlessRunSnapshot? = null,
    ): Selection {
        require(levels.isNotEmpty() && waveIndex >= 0)
        val frontier = poolStart(waveIndex)
        val range = when (frontier) {
            0L -> 1..100
            5L -> 101..200
            10L -> 201..400
            else -> 401..600
        }
        /**
         * If no level falls in the tier's ordinal range, all levels are used.
         */
        val source = levels.filter { it.ordinal in range }.ifEmpty { levels }
        val base = source.sortedBy { it.ordinal }
            .map { "${it.id}-${difficulty.name.lowercase()}" }
        /**
         * Example: wave 13 with four variants gives frontier 10, local index 3, cycle 0 and offset
         * 3. Wave 15 gives cycle 1 and offset 1.
         */
        val localIndex = waveIndex - frontier
        val cycle = localIndex / base.size
        val offset = (localIndex % base.size).toInt()
        /**
         * Reuse keeps a resumed run on the order it already had.
         */
        val reusable = previous
            ?.takeIf { poolStart(it.cursor) == frontier }
            ?.takeIf { ((it.cursor - frontier) / base.size) == cycle }
            ?.takeIf { it.orderedVariantIds.toSet() == base.toSet() }
        if (reusable != null) {
            return Selection(reusable.orderedVariantIds, reusable.orderedVariantIds[offset])
        }
        /**
         * Mixing the tier and cycle into the run seed gives each cycle its own shuffle, and that
         * shuffle can be repeated from the same inputs.
         */
        val seed = SplitMix64.seedFromHex(seedHex) xor frontier * 0x10001L xor
            cycle * 0x9E3779B9L
        val ordered = base.toMutableList().also { items ->
            val generator = SplitMix64(seed)
            // Fisher–Yates shuffle driven by the seeded generator.
            for (index in items.lastIndex downTo 1) {
                val swap = generator.nextInt(index + 1)
                val value = items[index]
                items[index] = items[swap]
                items[swap] = value
            }
            // Move the previous snapshot's most recently used variants to the end of the order.
            previous?.let {
                val previousOffset = ((it.cursor - poolStart(it.cursor)) %
                    it.orderedVariantIds.size).toInt()
                // Up to three ids ending at the snapshot's position within its cycle. For example,
                // an offset of 1 takes the ids at indexes 0 and 1. They move to the end in their
                // shuffled order.
                val recent = (max(0, previousOffset - 2)..previousOffset)
                    .map(it.orderedVariantIds::get).toSet()
                val filtered = items.filterNot(recent::contains) + items.filter(recent::contains)
                items.clear()
                items += filtered
            }
        }
        return Selection(ordered, ordered[offset])
    }

    /**
     * The first wave of the tier that the given wave belongs to.
     */
    private fun poolStart(wave: Long): Long = when {
        wave < 5 -> 0
        wave < 10 -> 5
        wave < 20 -> 10
        else -> 20
    }
}
