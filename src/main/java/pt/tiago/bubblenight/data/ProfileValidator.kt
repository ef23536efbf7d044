package pt.tiago.bubblenight.data

const val MAX_OUTCOME_RECEIPTS = 512

const val MAX_TURN_RECEIPTS = 256

internal const val TIP_ROCK = "rock"
internal const val TIP_STAR = "star"
internal const val TIP_COLOR_SET = "color_set"
/**
 * Built from the three TIP_ constants, so a new tip must be added here too.
 */
internal val KNOWN_TIPS = setOf(TIP_ROCK, TIP_STAR, TIP_COLOR_SET)

internal val KNOWN_ACHIEVEMENTS = listOf(
    "first_win",
    "first_ricochet",
    "drop_10",
    "first_orbit",
    "levels_100",
)
