/*
 * Serializable record of one level variant: identifiers, revision, hash, seed, board, objective
 * and three shot limits; schema and engine versions default to 1.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
data class LevelDefinition(
    val baseId: String,
    val variantId: String,
    val revision: Int,
    val semanticHash: String,
    val seedHex: String,
    val board: Board,
    val objective: Objective,
    val maxShots: Int,
    val twoStarMaxShots: Int,
    val threeStarMaxShots: Int,
    val schemaVersion: Int = 1,
    val engineVersion: Int = 1
)
