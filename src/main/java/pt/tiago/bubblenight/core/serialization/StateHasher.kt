package pt.tiago.bubblenight.core.serialization

import java.io.IOException
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LossReason
import pt.tiago.bubblenight.core.model.Objective
import pt.tiago.bubblenight.core.model.Outcome

/**
 * Computes a SHA-256 hash of the logical [GameState].
 * The hash uses an explicit [LogicalStateV1] DTO and a single shared JSON
 * configuration.
 */
object StateHasher {

    /** Version of the state hashing rules. */
    const val HASH_VERSION = 1

    /**
     * Centralized, deterministic JSON configuration for game hashing.
     *
     * - encodeDefaults = true: Every property is encoded, including those with default values.
     * - explicitNulls = false: Null values are omitted from JSON output.
     * - classDiscriminator = "type": Discriminator key name for polymorphic values.
     */
    private val canonicalJson = Json {
        encodeDefaults = true
        // A null lossReason leaves the key out entirely rather than writing it as null.
        explicitNulls = false
        // Changing this key name changes the encoded text, and so the hash, of polymorphic values.
        classDiscriminator = "type"
    }

    /**
     * Encodes the [GameState] logical core into a canonical string representation.
     */
    fun canonical(state: GameState): String {
        // JSON fields follow the declaration order of LogicalStateV1, so renaming, reordering or
        // adding a property changes every hash; HASH_VERSION is part of the encoded text.
        val dto = LogicalStateV1(
            hashVersion = HASH_VERSION,
            engineVersion = state.level.engineVersion,
            baseId = state.level.baseId,
            variantId = state.level.variantId,
            levelRevision = state.level.revision,
            levelSemanticHash = state.level.semanticHash,
            seedHex = state.level.seedHex.lowercase(),
            levelBoard = state.level.board,
            objective = when (val obj = state.level.objective) {
                is Objective.ClearColorSet -> {
                    // Sorting makes the same colour set hash identically whatever order its IDs
                    // were listed in.
                    obj.copy(colorIds = obj.colorIds.sorted())
                }
                else -> obj
            },
            maxShots = state.level.maxShots,
            twoStarMaxShots = state.level.twoStarMaxShots,
            threeStarMaxShots = state.level.threeStarMaxShots,
            difficulty = state.difficulty,
            mode = state.mode,
            board = state.board,
            currentColor = state.currentColor,
            nextColor = state.nextColor,
            rngStateHex = state.rngStateHex.lowercase(),
            shotsUsed = state.shotsUsed,
            score = state.score,
            turnId = state.turnId,
            outcome = state.outcome,
            lossReason = state.lossReason,
            rescuedStars = state.rescuedStars,
        )
        return canonicalJson.encodeToString(LogicalStateV1.serializer(), dto)
    }

    /**
     * Computes the SHA-256 hash of the game state's logical encoding.
     */
    @Throws(IOException::class, NoSuchAlgorithmException::class)
    fun sha256(state: GameState): String {
        // A fresh instance per call means no digest state is shared between callers.
        val digest = MessageDigest.getInstance("SHA-256")
        // A fixed UTF-8 charset keeps the bytes independent of the platform default.
        val bytes = canonical(state).toByteArray(Charsets.UTF_8)
        val hash = digest.digest(bytes)
        // Each byte becomes two lowercase hex digits, with negatives taken as unsigned (-1 gives
        // "ff"), so 32 bytes give 64 characters.
        return hash.joinToString("") { "%02x".format(it) }
    }

    /**
     * Internal DTO that represents the logical IDs and substate of a [GameState].
     */
    @Serializable
    private data class LogicalStateV1(
        val hashVersion: Int,
        val engineVersion: Int,
        val baseId: String,
        val variantId: String,
        val levelRevision: Int,
        val levelSemanticHash: String,
        val seedHex: String,
        val levelBoard: Board,
        val objective: Objective,
        val maxShots: Int,
        val twoStarMaxShots: Int,
        val threeStarMaxShots: Int,
        val difficulty: Difficulty,
        val mode: GameMode,
        val board: Board,
        val currentColor: Int,
        val nextColor: Int,
        val rngStateHex: String,
        val shotsUsed: Int,
        val score: Long,
        val turnId: Long,
        val outcome: Outcome,
        val lossReason: LossReason?,
        val rescuedStars: Int,
    )
}
