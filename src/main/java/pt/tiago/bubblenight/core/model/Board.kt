package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * Board state as a flat, immutable list ordered by (row, column). Invariants (enforced in [init]):
 * ordered by (row, column), no duplicate cells ([of] provides canonical construction).
 */
@Serializable
data class Board(val cells: List<CellBubble>) {
    /**
     * Also runs on deserialization, so a stored board with unordered or repeated cells fails to
     * load instead of being reordered.
     */
    init {
        val sorted = cells.sortedWith(compareBy({ it.cell.row }, { it.cell.column }))
        require(cells == sorted) { "Board cells must be ordered by (row, column); use Board.of" }
        require(cells.map { it.cell }.distinct().size == cells.size) { "Duplicate board cell" }
    }

    /**
     * Not serialized; rebuilt from cells on every construction, so lookups always match the list.
     */
    @Transient
    private val index: Map<Cell, Bubble> = cells.associate { it.cell to it.bubble }

    /** Bubble at [cell], or `null` if the cell is empty/absent. */
    fun at(cell: Cell): Bubble? = index[cell]

    /** Whether a grid position is occupied by a bubble. */
    fun occupied(cell: Cell): Boolean = cell in index

    /** All color ids present, sorted. Rock/star bubbles don't count. */
    fun colors(): List<Int> = cells.mapNotNull { (it.bubble as? Bubble.Color)?.id }.distinct().sorted()

    /** Number of cells holding [bubble]. */
    fun count(bubble: Bubble): Int = cells.count { it.bubble == bubble }

    /** Returns a new [Board] with [cell] set to [bubble] (or cleared if `null`). Immutable. */
    fun with(cell: Cell, bubble: Bubble?): Board {
        // Drop any existing entry first, so this replaces rather than tripping the duplicate check
        // in of.
        val list = cells.filterNot { it.cell == cell }.toMutableList()
        if (bubble != null) list += CellBubble(cell, bubble)
        // of re-sorts the appended entry into its (row, column) place.
        return of(list)
    }

    companion object {
        val EMPTY = Board(emptyList())

        /** Sorts [cells] by (row, column) and builds a [Board]; rejects duplicate cells. */
        fun of(cells: Iterable<CellBubble>): Board {
            val sorted = cells.sortedWith(compareBy({ it.cell.row }, { it.cell.column }))
            require(sorted.map { it.cell }.distinct().size == sorted.size) { "Duplicate board cell" }
            return Board(sorted)
        }
    }
}
