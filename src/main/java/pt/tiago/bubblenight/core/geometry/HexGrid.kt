/*
 * Precomputes centre points and adjacent cells for a fixed 14-row grid. Odd rows are shifted right
 * by one radius. center and neighbors validate a cell and then read these tables.
 * reciprocalNeighbors checks that every adjacency is mutual and at most two radii apart.
 */
package pt.tiago.bubblenight.core.geometry

import kotlin.math.sqrt
import pt.tiago.bubblenight.core.model.Cell
import pt.tiago.bubblenight.core.model.Vec2

/** Virtual odd-row layout in radius units: top wall y=0, danger line y=24. */
object HexGrid {
    const val RADIUS = 1.0
    const val WIDTH = 18.0
    const val HEIGHT = 32.0
    const val DANGER_Y = 24.0
    const val EPSILON = 1e-8
    const val MIN_ROW = 0
    const val MAX_ROW = 13

    /**
     * Horizontally centred on WIDTH and placed between DANGER_Y and HEIGHT.
     */
    val LAUNCHER = Vec2(9.0, 29.0)

    /**
     * Rows are sqrt(3) apart, so touching cells in adjacent rows are exactly 2 apart. For example,
     * (1,0) at (2, 2.732) and (0,0) at (1, 1) give sqrt(1 + 3) = 2.
     */
    private val centers: List<List<Vec2>> = (MIN_ROW..MAX_ROW).map { row ->
        val xOffset = row % 2
        (0 until columnCount(row)).map { col ->
            Vec2(
                x = 1.0 + 2.0 * col + xOffset,
                y = 1.0 + sqrt(3.0) * row,
            )
        }
    }

    /**
     * Built once; neighbors hands out these same lists.
     */
    private val neighborTable: List<List<List<Cell>>> = (MIN_ROW..MAX_ROW).map { row ->
        (0 until columnCount(row)).map { col -> computeNeighbors(Cell(row, col)) }
    }

    fun columnCount(row: Int): Int = if (row % 2 == 0) 9 else 8

    fun isLegal(cell: Cell): Boolean =
        cell.row in MIN_ROW..MAX_ROW && cell.column in 0 until columnCount(cell.row)

    fun center(cell: Cell): Vec2 {
        require(isLegal(cell)) { "Illegal cell $cell" }
        return centers[cell.row][cell.column]
    }

    fun neighbors(cell: Cell): List<Cell> {
        require(isLegal(cell)) { "Illegal cell $cell" }
        return neighborTable[cell.row][cell.column]
    }

    private fun computeNeighbors(cell: Cell): List<Cell> {
        // Even rows take diagonals at column-1 and column, odd rows at column and column+1. For
        // example, (2,3) gets (1,2), (1,3), (3,2) and (3,3).
        val diagonalShift = if (cell.row % 2 == 0) -1 else 0
        val candidates = buildList {
            add(Cell(cell.row, cell.column - 1))
            add(Cell(cell.row, cell.column + 1))
            for (row in listOf(cell.row - 1, cell.row + 1)) {
                val base = cell.column + diagonalShift
                add(Cell(row, base))
                add(Cell(row, base + 1))
            }
        }
        // Off-grid candidates are dropped, so edge cells get fewer than six; sorting fixes a
        // row-then-column order.
        return candidates
            .filter(HexGrid::isLegal)
            .distinct()
            .sortedWith(compareBy({ it.row }, { it.column }))
    }

    /**
     * Returns false at the first one-way or over-distant pair.
     */
    fun reciprocalNeighbors(): Boolean {
        val legalCells = buildList {
            for (row in MIN_ROW..MAX_ROW) {
                for (column in 0 until columnCount(row)) add(Cell(row, column))
            }
        }
        return legalCells.all { cell ->
            neighbors(cell).all { neighbor ->
                cell in neighbors(neighbor) &&
                    distance(center(cell), center(neighbor)) <= RADIUS * 2.0 + EPSILON
            }
        }
    }

    /**
     * Distance in radius units, so touching neighbours measure 2.0.
     */
    fun distance(a: Vec2, b: Vec2): Double = hypot(a.x - b.x, a.y - b.y)

    private fun hypot(x: Double, y: Double): Double = sqrt(x * x + y * y)
}
