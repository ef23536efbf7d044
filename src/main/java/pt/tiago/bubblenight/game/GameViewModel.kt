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
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.data.CatalogRepository
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRecovery
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiConfirmation
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiModel
import pt.tiago.bubblenight.ui.UiScreen

class GameViewModel(
    application: Application,
) : AndroidViewModel(application), UiCallbacks {
    private val repository = ProfileRepository(application)
    private val catalogRepository = CatalogRepository(application)
    private val audio = AudioController(application)
    private val mutableUi = MutableStateFlow(
        UiModel(
            loadingLabel = application.getString(R.string.loading_constellations),
        ),
    )

    private var profile = Profile()
    private var catalog: RuntimeCatalog? = null
    private var screen: UiScreen = UiScreen.START
    private var returnScreen: UiScreen = UiScreen.START
    private var game: GameState? = null
    private var prepared: LevelDefinition? = null
    private var resultInfo: ResultInfo? = null
    private var preview: ShotPreview? = null
    private var pauseRequested = false
    private var confirmation: UiConfirmation? = null
    private var pendingAction: (() -> Unit)? = null
    private var busy = false
    private var loaded = false
    /**
     * This is used until loadProfile replaces it with the next campaign level.
     */
    private var selectedId = "level-0001"
    private var selectedOrbit = 1
    private var error: String? = null
    private var loadingLabel: String? = null

    private var tutorialStep: Int? = null
    private var noticeJob: Job? = null

    private var eventId = 0L
    private var aimHint: String? = null
    private var freeChoice = UiFreeMode.INFINITE
    private var endless: EndlessRunSnapshot? = null

    private var animationEvents: List<UiAnimationEvent> = emptyList()
    private var foreground = true
    private var angle = 0

    val ui: StateFlow<UiModel> = mutableUi

    init {
        loadProfile()
        viewModelScope.launch {
            while (true) {
                // START and DAILY are re-rendered once a minute, but only in the foreground and
                // after loading. The loop ends when viewModelScope is cancelled.
                delay(60_000)
                if (foreground && loaded && screen in setOf(UiScreen.START, UiScreen.DAILY)) render()
            }
        }
    }

    private fun loadProfile() = perform(text(R.string.loading_constellations)) {
        catalog = catalogRepository.load()
        profile = repository.profile.first()
        selectedId = nextCampaignLevel().id
        selectedOrbit = orbitNumber(nextCampaignLevel())
        loaded = true
        if (repository.recovery.value == ProfileRecovery.RECOVERED_FROM_BACKUP) {
            error = text(R.string.error_recovered_backup)
        }
    }

    // Runs one action at a time; the loading label only shows if the action takes longer than LOADING_DELAY_MS.
    private fun perform(
        loadingText: String? = null,
        action: suspend () -> Unit,
    ) {
        // A call made while another action runs is dropped, not queued, so callers must not count
        // on it running.
        if (busy) return
        busy = true
        error = null
        render()
        var slowJob: Job? = null
        if (loadingText != null) {
            // The label appears only after LOADING_DELAY_MS; for example, an action that ends in
            // 120 ms cancels this job first, so no label is ever shown.
            slowJob = viewModelScope.launch {
                delay(LOADING_DELAY_MS)
                loadingLabel = loadingText
                render()
            }
        }
        viewModelScope.launch {
            try {
                // Flushing queued saves first means the profile read below sees every earlier
                // write.
                pendingSaves.flush()
                // Before the first load, the action itself reads the profile, as loadProfile does.
                if (loaded) profile = repository.profile.first()
                action()
            } catch (cancelled: CancellationException) {
                // Cancellation must propagate, for example when viewModelScope is cancelled,
                // rather than be shown as a failure.
                throw cancelled
            } catch (exception: Exception) {
                // A failed queued save takes priority over the action's own exception message.
                error = if (pendingSaves.failed) {
                    text(R.string.error_save_pending)
                } else {
                    text(
                        R.string.error_action_failed,
                        exception.message ?: text(R.string.error_save_generic),
                    )
                }
                // An active game is paused after a failure so play does not go on over an error.
                if (game != null && screen in gameScreens) {
                    pauseRequested = true
                    screen = UiScreen.PAUSED
                }
            } finally {
                // This runs after success, failure and cancellation alike, so busy is always
                // cleared and later actions are not locked out.
                slowJob?.cancel()
                loadingLabel = null
                busy = false
                render()
            }
        }
    }

    companion object {
        private const val LOADING_DELAY_MS = 300L
        private const val NOTICE_MS = 3500L

        /**
         * The SupervisorJob keeps one failed child from cancelling the others in this scope.
         */
        private val persistScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        /**
         * This lives in the companion, so it is shared by every GameViewModel instance.
         */
        private val pendingSaves = PendingSaves<Profile>()

        private val achievementTexts: Map<String, Pair<Int, Int>> = mapOf(
            "first_win" to (R.string.achievement_first_win_title to R.string.achievement_first_win_text),
            "first_ricochet" to (R.string.achievement_first_ricochet_title to R.string.achievement_first_ricochet_text),
            "drop_10" to (R.string.achievement_drop_10_title to R.string.achievement_drop_10_text),
            "first_orbit" to (R.string.achievement_first_orbit_title to R.string.achievement_first_orbit_text),
            "levels_100" to (R.string.achievement_levels_100_title to R.string.achievement_levels_100_text),
        )

        private val gameScreens = setOf(UiScreen.GAME, UiScreen.FREE_GAME, UiScreen.WON, UiScreen.LOST)
    }
}
