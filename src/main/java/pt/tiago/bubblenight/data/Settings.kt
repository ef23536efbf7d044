/*
 * Holds the player's preferences as one immutable value that kotlinx.serialization can encode and
 * decode.
 */
package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable
import pt.tiago.bubblenight.core.model.Difficulty

/**
 * Every property has a default, so a decoded record with a missing field falls back to that
 * default.
 */
@Serializable
data class Settings(
    val sound: Boolean = true,
    val vibration: Boolean = true,
    val symbols: Boolean = true,
    val preciseAim: Boolean = false,
    val leftHanded: Boolean = false,
    val reducedMotion: Boolean = false,
    val aimAssist: Boolean = true,
    val lastDifficulty: Difficulty = Difficulty.MEDIUM,
    val fullAimGuide: Boolean = false,
    val unlockAllLevels: Boolean = false,
)
