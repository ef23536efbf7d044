package pt.tiago.bubblenight.ui

import androidx.compose.ui.graphics.Color

/** Colours and shape parameters used to draw an orbit's planet. */
data class OrbitArt(
    val planetLight: Color,
    val planetDark: Color,
    val accent: Color,
    val feature: OrbitFeature,
    val tiltDegrees: Float,
    val moons: Int,
    val mountainSeed: Float,
)
