/*
 * Four game modes, which kotlinx.serialization encodes by their names by default.
 */
package pt.tiago.bubblenight.core.model

import kotlinx.serialization.Serializable

@Serializable
enum class GameMode { CAMPAIGN, ENDLESS, ZEN, DAILY }
