package pt.tiago.bubblenight.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.CatalogRepository
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.FreeSession
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.data.RuntimeLevel
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiConfirmation
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiScreen

class GameViewModel(application: Application) : AndroidViewModel(application), UiCallbacks {
    internal val repository: ProfileRepository = ProfileRepository.forContext(application)
    internal val catalogRepository: CatalogRepository = CatalogRepository.forContext(application)
    internal val audio: AudioController = AudioController.forContext(application)

    companion object {
        /** Scope for saves, independent of the view model's own scope. */
        private val persistScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

        // The screens on which a failed save may force a pause.
        private val gameScreens: Set<UiScreen> = setOf(UiScreen.GAME, UiScreen.PAUSED)

        /** One save queue shared by all instances. */
        private val pendingSaves = PendingSaves<Profile>()
    }

    private var busy = false
    internal var loaded = false
    private var error: String? = null
    internal lateinit var screen: UiScreen
    internal var tutorialStep: Int? = null
    internal var selectedId = "O-01"
    internal var selectedOrbit = 1
    private var prepared: LevelDefinition? = null
    internal var game: GameState? = null
    internal var endless: EndlessRunSnapshot? = null
    private var freeChoice = UiFreeMode.INFINITE
    internal var angle = 0
    internal var preview: ShotPreview? = null
    internal var aimHint: String? = null
    internal var animationEvents = emptyList<UiAnimationEvent>()
    internal var pauseRequested = false

    private var confirmation: UiConfirmation? = null
    private var pendingAction: (() -> Unit)? = null
    internal var catalog: RuntimeCatalog? = null
    internal lateinit var profile: Profile

    private fun persist(save: suspend () -> Profile) {
        pendingSaves.enqueue(save)
        persistScope.launch {
            try {
                // flush may return null, and then the profile in memory is kept as it is.
                pendingSaves.flush()?.let { updated ->
                    profile = updated
                }
            } catch (cancelled: CancellationException) {
                throw cancelled // scope teardown must propagate, never hide as an error
            } catch (_: Exception) {
                // A failed save shows an error and pauses a running game.
                error = text(R.string.error_save_failed)
                // Pause only when a game is showing on the game or paused screen and no animation
                // is running, so a failed save never swaps the screen out from under an animation.
                if (game != null && screen in gameScreens && animationEvents.isEmpty()) {
                    pauseRequested = true
                    screen = UiScreen.PAUSED
                }
            }
            render()
        }
    }

    private var noticeJob: Job? = null

    internal fun notice(message: String) {
        error = message
        // Cancel any older pending clear first, so it can't clear this newer message.
        noticeJob?.cancel()
        noticeJob = viewModelScope.launch {
            // Each message stays visible for 3.5 seconds unless a newer notice replaces it.
            delay(3500)
            // A newer message replaces error before this delay ends, so the check leaves it alone
            // and only the message this job set is cleared.
            if (error == message) {
                error = null
                render()
            }
        }
        render()
    }

    private fun confirm(title: String, message: String, label: String, action: () -> Unit) {
        // No confirmation opens while an operation is running, and the action is dropped.
        if (busy) return
        confirmation = UiConfirmation(title, message, label)
        pendingAction = action
        render()
    }

    override fun onConfirmAction() {
        // Capture the action before clearing, so an action that opens a new confirmation isn't
        // wiped by the clearing below.
        val action = pendingAction
        confirmation = null
        pendingAction = null
        render()
        action?.invoke()
    }

    override fun onDismissConfirmation() {
        confirmation = null
        pendingAction = null
        render()
    }

    override fun onContinue() {
        if (!loaded || busy) return
        perform(text(R.string.loading_resuming_game)) {
            val session = profile.campaignSession
            // With no stored campaign session, the next campaign level is prepared.
            if (session != null) restoreNow(session) else prepareNow(nextCampaignLevel())
        }
    }

    private suspend fun restoreNow(saved: GameState) {
        val definition = catalogRepository.definition(saved.level.baseId, saved.difficulty)
        // The stored session was built from an older version of the level: offer a restart instead.
        if (definition.semanticHash != saved.level.semanticHash || definition.revision != saved.level.revision) {
            if (saved.mode == GameMode.ENDLESS) {
                confirmation = UiConfirmation(
                    text(R.string.confirm_levels_updated_title),
                    text(R.string.confirm_levels_updated_message),
                    text(R.string.action_new_run),
                )
                pendingAction = { newFree(UiFreeMode.INFINITE) }
            } else {
                confirmation = UiConfirmation(
                    text(R.string.confirm_level_updated_title),
                    text(R.string.confirm_level_updated_message),
                    text(R.string.action_reset_level),
                )
                pendingAction = {
                    if (saved.mode == GameMode.DAILY) {
                        // Restarts the daily on the date stored in the profile's daily session,
                        // which this path expects to be set.
                        startDaily(profile.dailySession!!.date, saved.difficulty)
                    } else {
                        startGame(saved.level.baseId, saved.difficulty, saved.mode)
                    }
                }
            }
            return
        }
        game = saved
        tutorialStep = null
        // The settings take the restored session's difficulty, so both stay in step.
        profile = repository.update {
            it.copy(settings = it.settings.copy(difficulty = saved.difficulty))
        }
        val snapshot = (profile.freeSession as? FreeSession.Endless)?.run
        // The endless snapshot is kept only for endless sessions and is cleared for every other
        // mode.
        endless = if (saved.mode != GameMode.ENDLESS) null else snapshot
        freeChoice = if (saved.mode == GameMode.ZEN) UiFreeMode.ZEN else UiFreeMode.INFINITE
        // A restored game always opens paused, or on its outcome screen if it had already ended.
        pauseRequested = true
        angle = 0
        animationEvents = emptyList()
        aimHint = null
        // The preview starts again from angle 0, not from the angle saved with the session.
        preview = GameEngine.preview(saved, angle)
        screen = if (saved.outcome == Outcome.READY) UiScreen.PAUSED else outcomeScreen(saved)
        selectedId = saved.level.baseId
        audio.setActive(false)
    }

    override fun onOpenMap() {
        if (!loaded || busy) return
        animationEvents = emptyList()
        audio.setActive(false)
        // first throws if selectedId isn't in the catalog, so it must always name a catalog level.
        selectedOrbit = orbitNumber(catalog!!.levels.first { it.id == selectedId })
        screen = UiScreen.MAP
        render()
    }

    override fun onOpenPreparation(levelId: String) {
        if (!loaded || busy) return
        // An unknown id is ignored without a notice.
        val level = catalog!!.levels.firstOrNull { it.id == levelId } ?: return
        if (!unlocked(level, difficulty())) {
            notice(text(R.string.notice_level_locked))
            return
        }
        perform(text(R.string.loading_level)) { prepareNow(level) }
    }

    override fun onSelectLevel(levelId: String) {
        onOpenPreparation(levelId)
    }

    private suspend fun prepareNow(entry: RuntimeLevel) {
        // The definition is loaded for the current difficulty, not the level's own.
        prepared = catalogRepository.definition(entry.id, difficulty())
        selectedId = entry.id
        selectedOrbit = orbitNumber(entry)
        screen = UiScreen.PREPARATION
    }

}
