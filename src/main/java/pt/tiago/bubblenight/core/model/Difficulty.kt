/*
 * Three serializable difficulty levels, declared in order from EASY to HARD.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class Difficulty { EASY, MEDIUM, HARD }
