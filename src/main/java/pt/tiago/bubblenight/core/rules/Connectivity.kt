package pt.tiago.bubblenight.core.rules

import pt.tiago.bubblenight.core.geometry.HexGrid
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.Cell
import pt.tiago.bubblenight.core.model.CellBubble

object Connectivity {

    /**
     * Breadth-first same-colour group containing [start]. Empty when [start] does not
     * hold a colour bubble. Each cell appears exactly once.
     */
    fun colorGroup(board: Board, start: Cell): List<Cell> {
        val startColor = board.at(start) as? Bubble.Color ?: return emptyList()
        val seen = linkedSetOf<Cell>()
        val queue = ArrayDeque<Cell>()
        // Cells are marked seen when queued, so no cell is queued twice.
        seen += start
        queue += start
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            for (next in HexGrid.neighbors(cur)) {
                if (next !in seen && board.at(next) == startColor) {
                    seen += next
                    queue += next
                }
            }
        }
        // Canonical order: by row then column.
        return seen.sortedWith(compareBy({ it.row }, { it.column }))
    }

    /** Set of cells that are still attached to the ceiling (any row-0 cell). */
    fun ceilingConnected(board: Board): Set<Cell> {
        val connected = LinkedHashSet<Cell>()
        val queue = ArrayDeque<Cell>()
        // Row-0 seeds are queued in column order, so the returned set iterates in a repeatable
        // breadth-first order.
        board.cells.map { it.cell }
            .filter { it.row == 0 }
            .sortedBy { it.column }
            .forEach { c ->
                connected += c
                queue += c
            }
        while (queue.isNotEmpty()) {
            val cur = queue.removeFirst()
            for (next in HexGrid.neighbors(cur)) {
                // add returns false for cells already reached, so each cell is queued once. Empty
                // cells are never crossed.
                if (board.occupied(next) && connected.add(next)) {
                    queue += next
                }
            }
        }
        return connected
    }
}
