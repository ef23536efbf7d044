/*
 * Traces the launcher ray from HexGrid.LAUNCHER through the field and builds a ShotPreview from
 * it. preview turns the angle into a direction, then calls firstHit over and over from the current
 * origin and direction, adding one PathSegment per leg. A wall hit flips the x direction and the
 * loop goes on; a bubble or ceiling hit passes the contact point and the touched cells to
 * SnapResolver.resolve, which picks the landing cell. travelled and bounces carry over between
 * legs and bound the trace, and each failure returns a ShotRejection with no landing cell.
 */
package pt.tiago.bubblenight.core.geometry

import kotlin.math.abs
import kotlin.math.sqrt
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Cell
import pt.tiago.bubblenight.core.model.PathSegment
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.model.ShotRejection
import pt.tiago.bubblenight.core.model.Vec2

/**
 * Geometric trace of the launcher ray through the field.
 *
 * Side walls (x = 1 and x = 17) reflect the ray mirror-style. The trace ends on
 * the nearest placed bubble or on the ceiling; at equal distance bubbles win over
 * the ceiling and the ceiling over a wall. Exceeding the bounce or length limit
 * fails the trace. Endpoint snapping is NOT decided here (see [SnapResolver]).
 */
object ShotTracer {
    private const val MAX_BOUNCES = 8
    private const val MAX_LENGTH = 120.0
    private const val EPSILON = 1e-8

    fun preview(board: Board, angleMilliDegrees: Int): ShotPreview {
        // The angle is in thousandths of a degree, so the limit is ±75°. A rejected angle returns
        // before any segment is traced.
        if (angleMilliDegrees !in -75000..75000) {
            return ShotPreview(
                angleMilliDegrees, emptyList(), null, null, ShotRejection.ANGLE_OUT_OF_RANGE
            )
        }
        val radians = Math.toRadians(angleMilliDegrees / 1000.0)
        var origin = HexGrid.LAUNCHER
        // An angle of 0 gives (0, -1), straight up toward the ceiling line y = 1, and positive
        // angles lean toward x = 17. StrictMath keeps the trig results reproducible.
        var direction = Vec2(StrictMath.sin(radians), -StrictMath.cos(radians))
        val segments = ArrayList<PathSegment>()
        var travelled = 0.0
        var bounces = 0
        while (travelled < MAX_LENGTH) {
            val hit = firstHit(board, origin, direction)
                ?: return ShotPreview(
                    angleMilliDegrees, segments, null, null, ShotRejection.TRACE_LIMIT
                )
            if (hit.t < -EPSILON) {
                return ShotPreview(
                    angleMilliDegrees, segments, null, null, ShotRejection.TRACE_LIMIT
                )
            }
            // sin and cos give a unit vector, and flipping x keeps it that way, so t is a length
            // along the path.
            val segmentEnd = travelled + hit.t
            segments += PathSegment(origin, hit.point, hit.wall)
            // The segment that crosses the limit is still added, so the preview shows where the
            // trace stopped.
            if (segmentEnd > MAX_LENGTH) {
                return ShotPreview(
                    angleMilliDegrees, segments, null, hit.point, ShotRejection.TRACE_LIMIT
                )
            }
            if (hit.wall) {
                bounces += 1
                // Eight bounces are allowed; the ninth wall contact rejects the shot.
                if (bounces > MAX_BOUNCES) {
                    return ShotPreview(
                        angleMilliDegrees, segments, null, hit.point, ShotRejection.TRACE_LIMIT
                    )
                }
                direction = Vec2(-direction.x, direction.y)
                // Step slightly off the wall so the next trace does not hit it again.
                origin = Vec2(
                    hit.point.x + direction.x * EPSILON * 4,
                    hit.point.y + direction.y * EPSILON * 4
                )
                travelled = segmentEnd + EPSILON * 4
            } else {
                // A ceiling hit passes an empty cell list with ceilingContact true. A bubble hit
                // passes the tied cells, sorted by row and then column.
                val snapped = SnapResolver.resolve(board, hit.point, hit.cells, hit.ceiling)
                    ?: return ShotPreview(
                        angleMilliDegrees, segments, null, hit.point, ShotRejection.NO_LEGAL_SLOT
                    )
                return ShotPreview(angleMilliDegrees, segments, snapped, hit.point)
            }
        }
        return ShotPreview(
            angleMilliDegrees, segments, null, null, ShotRejection.TRACE_LIMIT
        )
    }

    private data class Hit(
        val t: Double,
        val point: Vec2,
        val cells: List<Cell>,
        val ceiling: Boolean,
        val wall: Boolean
    )

    /**
     * Collects candidates, then returns the nearest one: the ceiling only while moving up, the one
     * side wall that d.x points toward, and a circle of radius 2 around each placed bubble.
     * Returns null only if nothing lies ahead.
     */
    private fun firstHit(board: Board, p: Vec2, d: Vec2): Hit? {
        val candidates = ArrayList<Hit>()
        if (d.y < -EPSILON) {
            val t = (1.0 - p.y) / d.y
            if (t >= -EPSILON) {
                candidates += Hit(t.coerceAtLeast(0.0), Vec2(p.x + t * d.x, 1.0), emptyList(), true, false)
            }
        }
        val wallX = if (d.x < 0) 1.0 else 17.0
        if (abs(d.x) > EPSILON) {
            val t = (wallX - p.x) / d.x
            if (t >= -EPSILON) {
                candidates += Hit(t.coerceAtLeast(0.0), Vec2(wallX, p.y + t * d.y), emptyList(), false, true)
            }
        }
        // Ray against circles of radius 2 around each placed bubble.
        for (placed in board.cells) {
            val c = HexGrid.center(placed.cell)
            val qx = p.x - c.x
            val qy = p.y - c.y
            val b = 2.0 * (qx * d.x + qy * d.y)
            // With unit d, |q + t·d|² = 4 becomes t² + b·t + c = 0 with a = 1, so disc = b² − 4c.
            val disc = b * b - 4.0 * (qx * qx + qy * qy - 4.0)
            if (disc < -EPSILON) continue
            val root = sqrt(disc.coerceAtLeast(0.0))
            val roots = doubleArrayOf((-b - root) / 2.0, (-b + root) / 2.0)
            // Accepts the first root at which the ray is still closing in on the centre. For
            // example, roots 8 and 12 from outside give 8. From inside a circle while moving away,
            // neither root qualifies.
            val t = roots.firstOrNull { it >= -EPSILON && (qx + it * d.x) * d.x + (qy + it * d.y) * d.y < EPSILON }
            if (t != null) {
                candidates += Hit(
                    t.coerceAtLeast(0.0), Vec2(p.x + t * d.x, p.y + t * d.y), listOf(placed.cell), false, false
                )
            }
        }
        if (candidates.isEmpty()) return null
        val first = candidates.minOf { it.t }
        /**
         * Merges every bubble hit within EPSILON of the nearest one into a single Hit, so touching
         * two bubbles at once reports both cells.
         */
        val tied = candidates.filter { abs(it.t - first) <= EPSILON }
        val obstacleCells = tied.filter { it.cells.isNotEmpty() }.flatMap { it.cells }
            .distinct()
            .sortedWith(compareBy({ it.row }, { it.column }))
        if (obstacleCells.isNotEmpty()) {
            return Hit(first, Vec2(p.x + first * d.x, p.y + first * d.y), obstacleCells, false, false)
        }
        /**
         * Among tied non-bubble hits, the ceiling wins over a wall, so a corner contact counts as
         * a ceiling hit.
         */
        return tied.firstOrNull { it.ceiling } ?: tied.firstOrNull { it.wall }
    }
}
