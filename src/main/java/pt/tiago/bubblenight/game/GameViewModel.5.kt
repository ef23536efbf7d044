package pt.tiago.bubblenight.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.withContext
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiConfirmation
import pt.tiago.bubblenight.ui.UiScreen
import pt.tiago.bubblenight.ui.UiSetting

class GameViewModel(application: Application) :
    AndroidViewModel(application),
    UiCallbacks {
    private lateinit var repository: ProfileRepository
    private lateinit var audio: AudioController

    private lateinit var screen: UiScreen
    private lateinit var returnScreen: UiScreen
    private var loaded = false
    private var busy = false
    private var noticeJob: Job? = null
    private var error: String? = null
    private var confirmation: UiConfirmation? = null
    private var pendingAction: (() -> Unit)? = null
    private var angle = 0
    private var game: GameState? = null
    private var pauseRequested = false
    private var preview: ShotPreview? = null
    private var tutorialStep: Int? = null
    private var profile: Profile? = null
    private var animationEvents: List<UiAnimationEvent> = emptyList()
    private var foreground = false

    override fun onAnimationFinished(eventId: Long) {
        // Only the head of the queue is consumed, so a stale or out-of-order id is ignored. After
        // onPause clears the queue, late callbacks do nothing.
        val event = animationEvents.firstOrNull()
        if (event != null && event.id == eventId) {
            animationEvents = animationEvents.drop(1)
            if (animationEvents.isEmpty()) {
                val game = game ?: return
                // Stay paused while in the background, after a pause request or when a save failed.
                screen = if (foreground && !pauseRequested && !pendingSaves.failed) outcomeScreen(game)
                else UiScreen.PAUSED
            } else {
                cueFor(animationEvents.first())
            }
            render()
        }
    }

    override fun onPause() {
        if (game == null) return
        pauseRequested = true
        animationEvents = emptyList()
        screen = UiScreen.PAUSED
        audio.setActive(false)
        render()
    }

    override fun onResume() {
        val game = game
        // Resuming is refused while an operation runs or a save has failed, so the game stays
        // paused.
        if (game != null && !busy && !pendingSaves.failed) {
            pauseRequested = false
            screen = outcomeScreen(game)
            // Audio plays only in the foreground and only while the game is still READY.
            audio.setActive(foreground && game.outcome == Outcome.READY)
            render()
        }
    }

    fun onBackground() {
        foreground = false
        audio.setActive(false)
        // Audio is muted on every screen, but only a game screen switches to PAUSED; menus keep
        // their screen.
        if (game != null && screen in gameScreens) onPause()
    }

    fun onForeground() {
        foreground = true
        render()
    }

    override fun onReturnToStart() {
        if (busy) return
        animationEvents = emptyList()
        audio.setActive(false)
        screen = UiScreen.START
        render()
    }

    override fun onOpenSettings() {
        if (busy) return
        // Back returns to this screen from settings, statistics or credits.
        returnScreen = screen
        screen = UiScreen.SETTINGS
        render()
    }

    override fun onOpenStatistics() {
        if (busy) return
        returnScreen = screen
        screen = UiScreen.STATISTICS
        render()
    }

    override fun onOpenCredits() {
        if (busy) return
        returnScreen = screen
        screen = UiScreen.CREDITS
        render()
    }

    override fun onBack() {
        if (busy) return
        when (screen) {
            UiScreen.GAME, UiScreen.FREE_GAME -> onPause()
            UiScreen.PAUSED -> onResume()
            UiScreen.SETTINGS, UiScreen.STATISTICS, UiScreen.CREDITS -> {
                screen = returnScreen
                render()
            }
            UiScreen.PREPARATION -> onOpenMap()
            // A finished game returns to the screen of its mode; a null mode falls through to free
            // game.
            UiScreen.WON, UiScreen.LOST -> when (game?.mode) {
                GameMode.CAMPAIGN -> onOpenMap()
                GameMode.DAILY -> onOpenDaily()
                else -> onOpenFreeGame()
            }
            UiScreen.ZEN_SELECT -> {
                screen = UiScreen.FREE_MODE_SELECT
                render()
            }
            else -> onReturnToStart()
        }
    }

    override fun onDismissError() {
        // Stops the pending notice so it cannot act after the dismissal.
        noticeJob?.cancel()
        // A failed save keeps its error visible until it is retried.
        if (!pendingSaves.failed) error = null
        render()
    }

    override fun onRetryLoad() {
        retryLoad()
    }

    override fun onRetrySave() = perform(text(R.string.loading_saving_move)) {
        notice(text(R.string.notice_move_saved))
    }

    override fun onFinishTutorial() {
        perform {
            val active = game ?: return@perform
            if (tutorialStep == null) return@perform
            // Restarts the same level, difficulty, mode and session without the tutorial.
            val next = GameEngine.start(
                level = active.level,
                difficulty = active.difficulty,
                mode = active.mode,
                sessionId = active.sessionId
            )
            // In-memory state changes only after repository.update returns, so a failed save
            // leaves the tutorial game in place.
            profile = repository.update { it.copy(game = next, tutorialDone = true) }
            game = next
            tutorialStep = null
            angle = 0
            preview = GameEngine.preview(next, angle)
        }
    }

    override fun onSettingChanged(setting: UiSetting, enabled: Boolean) {
        perform {
            profile = repository.update {
                val current = it.settings
                it.copy(
                    settings = when (setting) {
                        UiSetting.SOUND -> current.copy(sound = enabled)
                        UiSetting.VIBRATION -> current.copy(vibration = enabled)
                        UiSetting.SYMBOLS -> current.copy(symbols = enabled)
                        UiSetting.PRECISE_AIM -> current.copy(preciseAim = enabled)
                        UiSetting.FULL_AIM_GUIDE -> current.copy(fullAimGuide = enabled)
                        UiSetting.LEFT_HANDED -> current.copy(leftHanded = enabled)
                        UiSetting.REDUCED_MOTION -> current.copy(reducedMotion = enabled)
                    }
                )
            }
            if (setting == UiSetting.SOUND && !enabled) audio.stop()
            if (setting == UiSetting.FULL_AIM_GUIDE) game?.let { preview = GameEngine.preview(it, angle) }
        }
    }

    suspend fun exportPayload(): ByteArray {
        // Flushing first makes the export include saves that are still queued.
        pendingSaves.flush()
        return repository.exportPayload()
    }

    suspend fun flushPendingSaves() {
        pendingSaves.flush()
    }

    fun importPayload(bytes: ByteArray) {
        perform(text(R.string.loading_checking_backup)) {
            // Validation runs on Dispatchers.Default and writes nothing; the profile is replaced
            // only if the user confirms the stored pendingAction.
            val imported = withContext(Dispatchers.Default) { repository.validateBackup(bytes) }
            // Counts solved variants across all difficulties, e.g. 3 in one and 4 in another give
            // 7.
            val solvedVariants = imported.progressByDifficulty.values.sumOf { progress ->
                progress.completedVariantIds.size
            }
            confirmation = UiConfirmation(
                title = text(R.string.confirm_restore_title),
                message = plural(R.plurals.confirm_restore_message, solvedVariants),
                actionLabel = text(R.string.action_restore)
            )
            pendingAction = {
                perform(text(R.string.loading_restoring)) { profile = repository.update { imported } }
            }
        }
    }

    fun reportMessage(message: String) {
        error = message
        render()
    }

    fun dismissMessage() {
        error = null
        render()
    }

    fun retryLoad() {
        // Loading runs only once successfully and never alongside another operation.
        if (!loaded && !busy) loadProfile()
    }

    private companion object {
        /**
         * Companion members are shared by every GameViewModel instance and outlive any one of
         * them, so queued saves and their failed flag survive the ViewModel being recreated.
         */
        val pendingSaves = PendingSaves<Profile>()
        val gameScreens = setOf(UiScreen.GAME, UiScreen.FREE_GAME)
    }
}
