package pt.tiago.bubblenight.core.geometry

import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Cell
import pt.tiago.bubblenight.core.model.Vec2

/**
 * Decides where an arriving bubble settles. Pure; ties are broken by smaller
 * distance, then higher row, then lower column.
 *
 * A candidate is a legal, empty neighbor of a touched cell (or a top-row cell on
 * ceiling contact) that lies within reach of the contact point, on the contact
 * side of every touched cell it neighbors, and is reachable from the contact point
 * along a straight segment not blocked by other bubbles.
 */
object SnapResolver {
    fun resolve(
        board: Board,
        contactPoint: Vec2,
        touchedCells: List<Cell>,
        ceilingContact: Boolean = false
    ): Cell? {
        val touched = touchedCells.distinct().sortedWith(compareBy({ it.row }, { it.column }))
        val candidates = LinkedHashSet<Cell>()
        if (ceilingContact) {
            // Every top-row cell is offered here, and the reach filter below keeps only those near
            // the contact.
            for (column in 0 until HexGrid.columnCount(0)) {
                candidates += Cell(0, column)
            }
        }
        for (cell in touched) {
            // A touched cell off the grid makes the whole snap fail rather than being skipped.
            if (!HexGrid.isLegal(cell)) return null
            candidates += HexGrid.neighbors(cell)
        }
        return candidates.asSequence()
            .filter { HexGrid.isLegal(it) }
            .filter { !board.occupied(it) }
            .filter { candidate ->
                val c = HexGrid.center(candidate)
                val dx = c.x - contactPoint.x
                val dy = c.y - contactPoint.y
                // This is reach radius 2, squared, plus a small tolerance.
                dx * dx + dy * dy <= 4.0 + HexGrid.EPSILON &&
                    touched.all { obstacle ->
                        if (candidate !in HexGrid.neighbors(obstacle)) return@all true
                        // A positive dot product means the candidate and the contact point lie on
                        // the same side of this obstacle's center.
                        val o = HexGrid.center(obstacle)
                        (c.x - o.x) * (contactPoint.x - o.x) +
                            (c.y - o.y) * (contactPoint.y - o.y) > HexGrid.EPSILON
                    }
            }
            .filter { candidate ->
                !segmentBlocked(contactPoint, HexGrid.center(candidate), board, touched.toSet())
            }
            .minWithOrNull(
                compareBy({ sqDistance(HexGrid.center(it), contactPoint) }, { -it.row }, { it.column })
            )
    }

    private fun segmentBlocked(a: Vec2, b: Vec2, board: Board, obstacles: Set<Cell>): Boolean {
        val dx = b.x - a.x
        val dy = b.y - a.y
        val denom = dx * dx + dy * dy
        // A zero-length segment, with the candidate center on the contact point, counts as
        // unblocked.
        if (denom <= HexGrid.EPSILON * HexGrid.EPSILON) return false
        for (placed in board.cells) {
            if (placed.cell in obstacles) continue
            val c = HexGrid.center(placed.cell)
            // This is the closest point on the segment to the bubble center, clamped to the
            // segment's ends.
            val t = (((c.x - a.x) * dx + (c.y - a.y) * dy) / denom).coerceIn(0.0, 1.0)
            val px = a.x + t * dx - c.x
            val py = a.y + t * dy - c.y
            // The path is blocked when another bubble's center comes within distance 1 of it.
            // Touched cells were skipped above.
            if (px * px + py * py < 1.0 - HexGrid.EPSILON) return true
        }
        return false
    }

    private fun sqDistance(a: Vec2, b: Vec2): Double {
        val dx = a.x - b.x
        val dy = a.y - b.y
        return dx * dx + dy * dy
    }
}
