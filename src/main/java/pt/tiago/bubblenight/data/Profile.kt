package pt.tiago.bubblenight.data

import kotlinx.serialization.Serializable
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameState

/**
 * The entire persisted account state.
 */
@Serializable
data class Profile(
    val schemaVersion: Int = 1,
    val contentVersion: Int = 1,
    val engineVersion: Int = 1,
    val revision: Long = 0,
    val settings: Settings = Settings(),
    val progressByDifficulty: Map<Difficulty, CampaignProgress> = emptyMap(),
    val statsByDifficulty: Map<Difficulty, DifficultyStats> = emptyMap(),
    val campaignSession: GameState? = null,
    val freeSession: FreeSession? = null,
    val appliedOutcomeReceipts: List<String> = emptyList(),
    val appliedTurnReceipts: List<String> = emptyList(),
    val achievements: Set<String> = emptySet(),
    val seenTips: Set<String> = emptySet(),
    val tutorialCompleted: Boolean = false,
    val zenFavorites: Set<String> = emptySet(),
    val dailySession: DailySession? = null,
    val dailyResults: Map<String, DailyBest> = emptyMap(),
)

/**
 * decodeProfile rejects anything higher, and ProfileMigrations handles only this version.
 */
const val CURRENT_PROFILE_SCHEMA = 1
const val CURRENT_CONTENT_VERSION = 1
const val CURRENT_ENGINE_VERSION = 1
