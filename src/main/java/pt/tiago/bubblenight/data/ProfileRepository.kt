/*
 * Keeps one Profile in a Jetpack DataStore. Before each changed profile is stored, the profile it
 * replaces is written to a backup file. Most mutations go through update, then transact, then
 * commit, which serializes them on a shared Mutex. applyImport takes that mutex itself and calls
 * commit directly. Stores hands every repository built from the same application context one
 * shared Holder, so they all use one store, backup, mutex and recovery flow. When DataStore
 * reports a corrupt file, the handler asks ProfileRecoveryPolicy for a replacement and publishes
 * the outcome on recovery.
 */
package pt.tiago.bubblenight.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.core.DataStoreFactory
import androidx.datastore.core.handlers.ReplaceFileCorruptionHandler
import androidx.datastore.dataStoreFile
import java.io.File
import java.util.WeakHashMap
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.TurnResult

class ProfileRepository(context: Context) {
    /**
     * Using applicationContext makes repositories created from different activities share one
     * Holder, so they share one DataStore for the file. DataStore allows only one active instance
     * per file in a process.
     */
    private val holder = Stores.get(context.applicationContext)
    private val store = holder.store
    private val backup = holder.backup
    private val mutex = holder.mutex
    val profile: Flow<Profile> = store.data
    val recovery: StateFlow<ProfileRecovery> = holder.recovery

    suspend fun update(transform: (Profile) -> Profile): Profile = transact(transform)

    /**
     * Only a READY outcome stores a resumable session for its mode, and any other outcome is
     * recorded as a turn. The daily and endless branches throw inside the transaction when their
     * session or run is missing, so nothing is written.
     */
    suspend fun saveSession(state: GameState): Profile = when (state.outcome) {
        Outcome.READY -> update { current -> when (state.mode) {
            GameMode.CAMPAIGN -> current.copy(campaignSession = state)
            GameMode.ZEN -> current.copy(freeSession = FreeSession.Zen(state))
            GameMode.DAILY -> current.copy(dailySession = (current.dailySession ?: error("Start a dated daily session first")).copy(state = state))
            GameMode.ENDLESS -> current.copy(freeSession = FreeSession.Endless(run = (current.freeSession as? FreeSession.Endless)?.run?.copy(currentGame = state) ?: error("Save EndlessRunSnapshot before saving an endless GameState")))
        } }
        else -> recordTurn(state)
    }

    suspend fun saveEndlessRun(run: EndlessRunSnapshot): Profile = update { current -> current.copy(freeSession = FreeSession.Endless(run)) }
    suspend fun saveDailySession(session: DailySession): Profile = update { current -> current.copy(dailySession = session) }
    suspend fun clearSession(mode: GameMode): Profile = update { current -> when (mode) {
        GameMode.CAMPAIGN -> current.copy(campaignSession = null)
        // Zen and endless share the freeSession slot, so clearing one mode leaves the other mode's
        // session in place.
        GameMode.ZEN -> if (current.freeSession is FreeSession.Zen) current.copy(freeSession = null) else current
        GameMode.DAILY -> current.copy(dailySession = null)
        GameMode.ENDLESS -> if (current.freeSession is FreeSession.Endless) current.copy(freeSession = null) else current
    } }
    suspend fun recordTurn(state: GameState): Profile = update { current -> ProfileReducer.recordTurn(current, state) }
    /** Persists an accepted turn; a rejected turn returns the current profile unchanged. */
    suspend fun recordTurn(result: TurnResult): Profile = if (result.accepted) update { current -> ProfileReducer.recordTurn(current, result.state, turnResult = result) } else profile.first()

    /**
     * Keeps normal turn persistence, advancement, and backup writes inside the
     * same profile transaction as endless progression.
     */
    suspend fun recordTurn(state: GameState, endlessRun: EndlessRunSnapshot): Profile = update { current -> ProfileReducer.recordTurn(current, state, endlessRun) }

    /** Persists an accepted endless turn, its result, and the next run snapshot. */
    suspend fun recordTurn(result: TurnResult, endlessRun: EndlessRunSnapshot): Profile =
        if (result.accepted) update { current -> ProfileReducer.recordTurn(current, result.state, endlessRun, result) } else profile.first()

    /** Validates an import without applying it. */
    fun prepareImport(bytes: ByteArray): Profile = ProfileJson.prepareImport(bytes)

    /**
     * Applies an imported profile while keeping the current revision. During
     * the commit the prepared profile is kept as the recovery fallback.
     */
    suspend fun applyImport(imported: Profile): Profile = mutex.withLock {
        // Round-tripping through export and prepareImport runs an in-memory profile through the
        // same validation as an imported byte payload.
        val prepared = ProfileJson.prepareImport(ProfileJson.export(imported))
        // The corruption handler reads this reference. If the store file turns out corrupt when
        // this commit reads it, recovery can fall back to the import.
        holder.pendingImport.set(prepared)
        try {
            // This calls commit rather than update because the mutex is already held. Kotlin's
            // Mutex is not reentrant, so calling transact here would suspend forever.
            commit { current -> prepared.copy(revision = current.revision) }
        } finally {
            // The pending import only serves recovery during this commit.
            holder.pendingImport.set(null)
        }
    }

    /** Exports the latest committed profile. */
    suspend fun exportPayload(): ByteArray = ProfileJson.export(profile.first())
    private suspend fun transact(transform: (Profile) -> Profile): Profile = mutex.withLock { commit(transform) }
    /**
     * If the transform returns an equal profile, the current one is returned with no revision bump
     * and no backup write. Otherwise the revision goes up by one, for example 4 becomes 5. The
     * result is then canonicalized and validated before the backup is touched, so a failing
     * validation throws and leaves both the store and the backup as they were.
     */
    private suspend fun commit(transform: (Profile) -> Profile): Profile = store.updateData { current ->
        val transformed = transform(current)
        if (transformed == current) current else {
            val next = ProfileJson.canonicalize(
                transformed.copy(revision = saturatingIncrement(current.revision)),
            )
            ProfileValidator.requireValid(next)
            // Back up the pre-transaction profile before the new one is written.
            backup.writeValidated(current)
            next
        }
    }

    /**
     * The revision stops at Long.MAX_VALUE instead of wrapping to a negative number.
     */
    private fun saturatingIncrement(value: Long): Long = if (value == Long.MAX_VALUE) value else value + 1
    private data class Holder(val store: DataStore<Profile>, val backup: BackupManager, val recovery: MutableStateFlow<ProfileRecovery>, val pendingImport: AtomicReference<Profile?>, val mutex: Mutex = Mutex())

    private object Stores {
        private val holders = WeakHashMap<Context, Holder>()

        @Synchronized
        fun get(context: Context): Holder = holders.getOrPut(context) { create(context) }

        private fun create(context: Context): Holder {
            val recovery = MutableStateFlow(ProfileRecovery.NONE)
            val backup = BackupManager(File(context.filesDir, "profile.previous.json"))
            val file = context.dataStoreFile("profile.json")
            val pending = AtomicReference<Profile?>()
            // When resolve returns null, the original corruption error is rethrown and the read
            // fails. Otherwise the recovery state is published before the replacement profile is
            // handed to DataStore.
            val completedRecovery = ReplaceFileCorruptionHandler<Profile> { error ->
                val (profile, nextRecovery) = ProfileRecoveryPolicy.resolve(
                    confirmedImport = pending.get(),
                    readBackup = { backup.readValidated() },
                    preserveOriginal = { backup.preserveCorruptDataStore(file) },
                    preserveBackup = { backup.preserveBeforeRecovery() },
                ) ?: throw error
                recovery.value = nextRecovery
                profile
            }
            // The store runs in its own IO scope with a SupervisorJob, so its lifetime is not tied
            // to any caller's coroutine.
            val store = DataStoreFactory.create(serializer = ProfileSerializer, corruptionHandler = completedRecovery, scope = CoroutineScope(SupervisorJob() + Dispatchers.IO), produceFile = { file })
            return Holder(store, backup, recovery, pending)
        }
    }
}
