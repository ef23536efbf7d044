/*
 * Turns a traced shot path into screen points for the aim guide, cut to a length set by the guide
 * setting. It also estimates how many stars the current game can still earn.
 */
package pt.tiago.bubblenight.game

import kotlin.math.hypot
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.PathSegment
import pt.tiago.bubblenight.core.model.Vec2
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.ui.UiPoint

/**
 * The result starts at the first segment's start and gets each segment's end while the length
 * budget lasts. It then gets one point partway along the first segment that goes over the budget,
 * and stops there. Example: with FIRST_BOUNCE and a first segment of length 10, the budget is 13.
 * A second segment of length 5 then ends 3/5 = 0.6 of the way along.
 */
fun guidePoints(segments: List<PathSegment>, guide: Guide): List<UiPoint> {
    if (segments.isEmpty()) return emptyList()
    val first = segments.first()
    val firstLength = hypot(first.to.x - first.from.x, first.to.y - first.from.y)

    // Length of path the guide may still draw.
    var remaining = when (guide) {
        Guide.FULL -> Double.MAX_VALUE
        Guide.FIRST_BOUNCE -> firstLength + 3.0
        Guide.SHORT -> 6.0
    }
    val points = mutableListOf(first.from.toUi())
    // Only FULL walks past the second segment. The other settings use at most two.
    val source = if (guide == Guide.FULL) segments else segments.take(2)
    for (segment in source) {
        val length = hypot(segment.to.x - segment.from.x, segment.to.y - segment.from.y)
        if (length <= remaining) {
            points += segment.to.toUi()
            remaining -= length
        } else {
            val fraction = remaining / length.coerceAtLeast(0.001)
            points += Vec2(
                segment.from.x + (segment.to.x - segment.from.x) * fraction,
                segment.from.y + (segment.to.y - segment.from.y) * fraction,
            ).toUi()
            break
        }
    }
    return points
}

/**
 * Only campaign and daily games earn stars. A win uses the engine's count. Otherwise the count
 * comes from shots used so far, with strict limits: for example, with threeStarMaxShots 10, nine
 * shots gives 3, but ten falls through to the two-star check.
 */
fun potentialStars(state: GameState): Int {
    if (state.mode !in setOf(GameMode.CAMPAIGN, GameMode.DAILY)) return 0
    return when (state.outcome) {
        Outcome.WON -> GameEngine.stars(state)
        Outcome.LOST -> 0
        else -> when {
            state.shotsUsed < state.level.threeStarMaxShots -> 3
            state.shotsUsed < state.level.twoStarMaxShots -> 2
            else -> 1
        }
    }
}

private fun Vec2.toUi() = UiPoint(x.toFloat(), y.toFloat())
