package pt.tiago.bubblenight.ui

import kotlin.math.atan2
import kotlin.math.roundToInt

/** A point on the 18 x 32 logical board, in HexGrid units. */
data class UiPoint(val x: Float, val y: Float)

/**
 * Angle from the origin to the point in thousandths of a degree, as ShotTracer measures it: 0 is
 * straight up and positive angles lean towards x = 18. Null when the point is not above the origin.
 */
internal fun angleFor(point: UiPoint, originX: Float, originY: Float): Int? {
    val dx = point.x - originX
    val up = originY - point.y
    if (up <= 0f) return null
    return (Math.toDegrees(atan2(dx.toDouble(), up.toDouble())) * 1000.0).roundToInt()
}
