package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable
import pt.tiago.bubblenight.core.model.GameState

/** A saved daily challenge: its [date] and the engine [state] of the game in progress. */
@Serializable
data class DailySession(val date: String, val state: GameState)
