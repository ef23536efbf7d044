/*
 * Runs the game's screen flow as an Android view model. Each UI callback changes a set of mutable
 * fields (profile, catalog, screen, running GameState, animation queue and pending confirmation),
 * then calls render, which rebuilds one UiModel and publishes it through the ui StateFlow. Storage
 * work goes through perform, which runs at most one action at a time behind the busy flag.
 * Per-move saves are queued through persist onto a PendingSaves and a scope kept in the companion
 * object. A shot is resolved by GameEngine and turned into a queue of animation events; the UI
 * confirms each with onAnimationFinished before the result screen appears, and most callbacks do
 * nothing until loadProfile has set loaded.
 */
package pt.tiago.bubblenight.game

import android.app.Application
import android.content.res.Resources
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.security.SecureRandom
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.math.hypot
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.geometry.HexGrid
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.CellBubble
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.LossReason
import pt.tiago.bubblenight.core.model.Objective
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.model.TurnEvent
import pt.tiago.bubblenight.core.model.TurnResult
import pt.tiago.bubblenight.core.model.Vec2
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.CampaignProgress
import pt.tiago.bubblenight.data.CatalogRepository
import pt.tiago.bubblenight.data.DifficultyStats
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.FreeSession
import pt.tiago.bubblenight.data.KNOWN_ACHIEVEMENTS
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRecovery
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.data.RuntimeLevel
import pt.tiago.bubblenight.data.TIP_COLOR_SET
import pt.tiago.bubblenight.data.TIP_ROCK
import pt.tiago.bubblenight.data.TIP_STAR
import pt.tiago.bubblenight.ui.UiAchievement
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiBubble
import pt.tiago.bubblenight.ui.UiBubbleColor
import pt.tiago.bubblenight.ui.UiBubbleKind
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiConfirmation
import pt.tiago.bubblenight.ui.UiDifficulty
import pt.tiago.bubblenight.ui.UiEventKind
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiGame
import pt.tiago.bubblenight.ui.UiLevelNode
import pt.tiago.bubblenight.ui.UiModel
import pt.tiago.bubblenight.ui.UiOrbit
import pt.tiago.bubblenight.ui.UiPoint
import pt.tiago.bubblenight.ui.UiPreparation
import pt.tiago.bubblenight.ui.UiPreview
import pt.tiago.bubblenight.ui.UiResult
import pt.tiago.bubblenight.ui.UiScoreLine
import pt.tiago.bubblenight.ui.UiScreen
import pt.tiago.bubblenight.ui.UiSetting
import pt.tiago.bubblenight.ui.UiSettingValue
import pt.tiago.bubblenight.ui.UiStatistics
import pt.tiago.bubblenight.ui.UiTip
import pt.tiago.bubblenight.ui.UiZenLevel

/**
 * Receives every user action through UiCallbacks. All state lives in plain fields that are only
 * read back through render or renderAim, so a field change is not visible until one of them runs.
 */
class GameViewModel(
    application: Application,
) : AndroidViewModel(application), UiCallbacks {
    /**
     * Profile storage. Its profile flow is read with first(), and its update and save calls return
     * the stored Profile, which then replaces the profile field.
     */
    internal val repository = ProfileRepository(application)
    /**
     * Supplies the level catalog and the LevelDefinition for a base level id at a given
     * difficulty.
     */
    internal val catalogRepository = CatalogRepository(application)
    /**
     * Switched on and off with setActive as screens change, fed cues by cueFor, stopped when sound
     * is turned off and released in onCleared.
     */
    internal val audio = AudioController(application)
    /**
     * Starts with a loading message so the UI has something to show before loadProfile's first
     * render replaces the whole model.
     */
    private val mutableUi = MutableStateFlow(
        UiModel(
            loadingMessage = application.getString(R.string.loading_constellations),
        ),
    )

    /**
     * Holds defaults until loadProfile reads the stored profile. After that, perform re-reads it
     * before every action, and each save result overwrites it.
     */
    internal var profile = Profile()
    /**
     * Stays null until loadProfile finishes. Callers dereference it with !! only after checking
     * loaded.
     */
    internal var catalog: RuntimeCatalog? = null
    /**
     * The screen render publishes. Most callbacks change it and then render.
     */
    internal var screen: UiScreen = UiScreen.START
    /**
     * The screen to go back to from settings, statistics or credits, restored by onBack.
     */
    private var returnScreen: UiScreen = UiScreen.START
    /**
     * The running session for any mode. It stays set after a win or loss so the result screen and
     * restart can read it.
     */
    internal var game: GameState? = null
    /**
     * The definition shown on the preparation screen and started by onStartLevel. It is built for
     * the difficulty that was active when it was prepared.
     */
    private var prepared: LevelDefinition? = null
    /**
     * The best score and record flag captured before the end-of-game save. uiResult shows it only
     * when both sessionId and turnId match the displayed state.
     */
    internal var resultInfo: ResultInfo? = null
    /**
     * The engine's aim preview for the current angle. It is null once a game has ended.
     */
    internal var preview: ShotPreview? = null
    /**
     * Set by a pause and cleared only by onResume. While set, canPlay is false and finished shots
     * land on the paused screen.
     */
    internal var pauseRequested = false
    /**
     * Always set together with pendingAction and cleared together with it, so a shown dialog
     * always has the action its button runs.
     */
    private var confirmation: UiConfirmation? = null
    private var pendingAction: (() -> Unit)? = null
    /**
     * True while a perform action runs. Most callbacks return early while it is set, and canPlay
     * treats it as no input.
     */
    private var busy = false
    /**
     * Becomes true only at the end of a successful loadProfile, so a failed load leaves it false
     * and enables retryLoad.
     */
    internal var loaded = false
    /**
     * The level the map and preparation screens focus on. loadProfile replaces this default with
     * the next uncompleted campaign level.
     */
    internal var selectedId = "level-0001"
    /**
     * The 1-based orbit (block of 50 levels) shown on the map. onOrbitChanged keeps it between 1
     * and the last orbit.
     */
    internal var selectedOrbit = 1
    /**
     * The message shown as an error or notice. While a save has failed, onDismissError does not
     * clear it.
     */
    private var error: String? = null
    /**
     * The loading label. It is set only once an action has run longer than LOADING_DELAY_MS.
     */
    private var loadingLabel: String? = null

    /**
     * Null means no tutorial. 0 is the start, 1 follows the first press of shoot and 2 follows a
     * swap. While it is not null, shoot and swap never reach the engine's shot or a save.
     */
    internal var tutorialStep: Int? = null
    /**
     * The delayed job that clears the current notice. It is kept so a newer notice can cancel it.
     */
    private var noticeJob: Job? = null

    /**
     * Increases for every animation event. onAnimationFinished compares the id it receives against
     * the head of the queue.
     */
    private var eventId = 0L
    /**
     * A hint shown under the aim, such as "no room". It is cleared by the next accepted aim change
     * or shot.
     */
    internal var aimHint: String? = null
    private var freeChoice = UiFreeMode.INFINITE
    /**
     * The endless run the current wave belongs to. It is null in every other mode. Its score holds
     * the total of finished waves only.
     */
    internal var endless: EndlessRunSnapshot? = null

    /**
     * The queue of animations for the last shot. The head is the one playing. While the queue is
     * not empty, canPlay is false and uiGame holds back the points still to be animated.
     */
    internal var animationEvents: List<UiAnimationEvent> = emptyList()
    /**
     * Follows onBackground and onForeground. Games started or finished while it is false go to the
     * paused screen.
     */
    internal var foreground = true
    /**
     * The aim angle in milli-degrees. The aim and shoot handlers clamp it to ±75,000 before using
     * it.
     */
    internal var angle = 0

    /**
     * A read-only view of the model that render and renderAim publish.
     */
    val ui: StateFlow<UiModel> = mutableUi

    /**
     * Starts the profile load, then refreshes the start and daily screens once a minute so values
     * built from LocalDate.now() stay current while either screen is open.
     */
    init {
        loadProfile()
        viewModelScope.launch {
            while (true) {
                delay(60_000)
                // Skipped while backgrounded or before loading, when a render would be wasted or
                // would read an unloaded catalog.
                if (foreground && loaded && screen in setOf(UiScreen.START, UiScreen.DAILY)) render()
            }
        }
    }

    /**
     * The catalog must load first, because nextCampaignLevel dereferences it. loaded is set only
     * after both reads succeed, so an exception leaves the view model unloaded and retryable.
     */
    private fun loadProfile() = perform(text(R.string.loading_constellations)) {
        catalog = catalogRepository.load()
        // perform re-reads the profile only once loaded is true, so the first load reads it here
        // directly.
        profile = repository.profile.first()
        selectedId = nextCampaignLevel().id
        selectedOrbit = orbitNumber(nextCampaignLevel())
        loaded = true
        // Keeps the load result and only reports that the profile came from a backup.
        if (repository.recovery.value == ProfileRecovery.RECOVERED_FROM_BACKUP) {
            error = text(R.string.error_recovered_backup)
        }
    }

    // Runs one action at a time; the loading label only shows if the action takes longer than LOADING_DELAY_MS.
    private fun perform(
        loadingText: String? = null,
        action: suspend () -> Unit,
    ) {
        // A call made while another action runs is dropped, not queued.
        if (busy) return
        busy = true
        // Clears the old error and renders right away, so input is disabled (canPlay checks busy)
        // before the work starts.
        error = null
        render()
        var slowJob: Job? = null
        // For example, an action that ends after 120 ms cancels slowJob before its 300 ms delay
        // ends, so no loading label appears.
        if (loadingText != null) {
            slowJob = viewModelScope.launch {
                delay(LOADING_DELAY_MS)
                loadingLabel = loadingText
                render()
            }
        }
        // Runs the action on viewModelScope, so it is cancelled if the view model is cleared.
        viewModelScope.launch {
            try {
                // Waits for queued move saves before the action runs, then replaces the in-memory
                // profile with the stored one.
                pendingSaves.flush()
                if (loaded) profile = repository.profile.first()
                action()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (exception: Exception) {
                // If a queued save has failed, that message wins over the action's own exception
                // message.
                error = if (pendingSaves.failed) {
                    text(R.string.error_save_pending)
                } else {
                    text(
                        R.string.error_action_failed,
                        exception.message ?: text(R.string.error_save_generic),
                    )
                }
                // Any failure during a game or result screen forces the paused screen, so play
                // cannot continue on state that may not match storage.
                if (game != null && screen in gameScreens) {
                    pauseRequested = true
                    screen = UiScreen.PAUSED
                }
            } finally {
                // Runs on success, failure and cancellation alike, so busy is always released and
                // the loading label never stays up.
                slowJob?.cancel()
                loadingLabel = null
                busy = false
                render()
            }
        }
    }

    /**
     * Queues a save and flushes the queue on persistScope, which lives in the companion object and
     * is not tied to this view model's lifecycle. When a flush returns a profile, that profile
     * replaces the field.
     */
    private fun persist(save: suspend () -> Profile) {
        pendingSaves.enqueue(save)
        persistScope.launch {
            try {
                pendingSaves.flush()?.let { updated ->
                    profile = updated
                }
            } catch (cancelled: CancellationException) {
                throw cancelled // scope teardown must propagate, never hide as an error
            } catch (_: Exception) {
                // A failed save shows an error and pauses a running game.
                error = text(R.string.error_save_failed)
                // The pause is skipped while animations play. onAnimationFinished checks
                // pendingSaves.failed when the queue empties and lands on the paused screen
                // instead.
                if (game != null && screen in gameScreens && animationEvents.isEmpty()) {
                    pauseRequested = true
                    screen = UiScreen.PAUSED
                }
            }
            // Renders whether or not the save worked, so canRetrySave and the error appear or
            // disappear.
            render()
        }
    }

    /**
     * Shows a message that clears itself after NOTICE_MS, unless something else has replaced it by
     * then.
     */
    internal fun notice(message: String) {
        error = message
        // Cancel any older pending clear first, so it can't clear this newer message.
        noticeJob?.cancel()
        noticeJob = viewModelScope.launch {
            delay(NOTICE_MS)
            // Clears only if the message is unchanged. An error set in between, such as a failed
            // save, stays visible.
            if (error == message) {
                error = null
                render()
            }
        }
        render()
    }

    /**
     * Shows a dialog whose button runs action through onConfirmAction. It is ignored while an
     * action is busy.
     */
    private fun confirm(title: String, message: String, label: String, action: () -> Unit) {
        if (busy) return
        confirmation = UiConfirmation(title, message, label)
        pendingAction = action
        render()
    }

    /**
     * Clears the dialog before running the action. If the action opens a new confirmation, that
     * one is not wiped out.
     */
    override fun onConfirmAction() {
        val action = pendingAction
        confirmation = null
        pendingAction = null
        render()
        action?.invoke()
    }

    /**
     * Drops the dialog and its action without running it.
     */
    override fun onDismissConfirmation() {
        confirmation = null
        pendingAction = null
        render()
    }

    /**
     * Restores the saved campaign session if there is one. Otherwise it opens preparation for the
     * first uncompleted level.
     */
    override fun onContinue() {
        if (!loaded || busy) return
        perform(text(R.string.loading_resuming_game)) {
            val session = profile.campaignSession
            if (session != null) restoreNow(session) else prepareNow(nextCampaignLevel())
        }
    }

    /**
     * Adopts a stored session as the running game. If the stored level no longer matches the
     * catalog's definition, it sets up a confirmation that restarts in a fitting way and leaves
     * the current game untouched.
     */
    private suspend fun restoreNow(saved: GameState) {
        val definition = catalogRepository.definition(saved.level.baseId, saved.difficulty)
        // The stored session was built from an older version of the level: offer a restart instead.
        if (definition.semanticHash != saved.level.semanticHash || definition.revision != saved.level.revision) {
            // A stale endless wave cannot be rebuilt, so the offer is a whole new infinite run.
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
                        startDaily(profile.dailySession!!.date, saved.difficulty)
                    } else {
                        startGame(saved.level.baseId, saved.difficulty, saved.mode)
                    }
                }
            }
            // The confirmation appears when perform's finally block renders.
            return
        }
        game = saved
        tutorialStep = null
        // Stores the session's difficulty as the current one, because difficulty() and render read
        // settings.lastDifficulty.
        profile = repository.update {
            it.copy(settings = it.settings.copy(lastDifficulty = saved.difficulty))
        }
        // The endless snapshot is kept only when restoring an endless wave. Other modes clear it.
        val snapshot = (profile.freeSession as? FreeSession.Endless)?.run
        endless = if (saved.mode != GameMode.ENDLESS) null else snapshot
        freeChoice = if (saved.mode == GameMode.ZEN) UiFreeMode.ZEN else UiFreeMode.INFINITE
        // Restored sessions always open paused, and the player resumes them explicitly.
        pauseRequested = true
        angle = 0
        animationEvents = emptyList()
        aimHint = null
        preview = GameEngine.preview(saved, angle)
        // A session that had already ended goes straight to its won or lost screen.
        screen = if (saved.outcome == Outcome.READY) UiScreen.PAUSED else outcomeScreen(saved)
        selectedId = saved.level.baseId
        audio.setActive(false)
    }

    /**
     * Opens the map on the orbit that holds the selected level. Queued animations and audio stop.
     */
    override fun onOpenMap() {
        if (!loaded || busy) return
        animationEvents = emptyList()
        audio.setActive(false)
        // first throws if selectedId is missing from the catalog.
        selectedOrbit = orbitNumber(catalog!!.levels.first { it.id == selectedId })
        screen = UiScreen.MAP
        render()
    }

    /**
     * Ignores unknown ids. For locked levels it shows a short notice instead of the preparation
     * screen.
     */
    override fun onOpenPreparation(levelId: String) {
        if (!loaded || busy) return
        val level = catalog!!.levels.firstOrNull { it.id == levelId } ?: return
        // Unlock is checked at the current difficulty; see unlocked.
        if (!unlocked(level, difficulty())) {
            notice(text(R.string.notice_level_locked))
            return
        }
        perform(text(R.string.loading_level)) { prepareNow(level) }
    }

    /**
     * Selecting a level on the map is the same as opening its preparation.
     */
    override fun onSelectLevel(levelId: String) {
        onOpenPreparation(levelId)
    }

    /**
     * Builds the definition for the current difficulty and moves the map focus to that level.
     */
    private suspend fun prepareNow(entry: RuntimeLevel) {
        prepared = catalogRepository.definition(entry.id, difficulty())
        selectedId = entry.id
        selectedOrbit = orbitNumber(entry)
        screen = UiScreen.PREPARATION
    }

    /**
     * Saves the new difficulty as settings.lastDifficulty, which every later difficulty() call
     * reads.
     */
    override fun onDifficultyChanged(difficulty: UiDifficulty) = perform {
        profile = repository.update { it.copy(settings = it.settings.copy(lastDifficulty = Difficulty.valueOf(difficulty.name))) }
        // A prepared definition belongs to the old difficulty, so preparation falls back to the
        // map.
        if (screen == UiScreen.PREPARATION) screen = UiScreen.MAP
        // Refocuses on the first level not completed at the new difficulty.
        selectedId = nextCampaignLevel().id
    }

    /**
     * Steps through orbits. With 120 levels the last orbit is (119 / 50) + 1 = 3, so moving +1
     * from orbit 3 stays at 3.
     */
    override fun onOrbitChanged(delta: Int) {
        if (!loaded || busy) return
        selectedOrbit = (selectedOrbit + delta).coerceIn(1, ((catalog!!.levels.size - 1) / 50) + 1)
        render()
    }

    /**
     * Starts the prepared level. It asks first only when that would throw away a campaign game
     * that is still running and already has shots.
     */
    override fun onStartLevel() {
        val level = prepared ?: return
        // A campaign game in memory takes priority over the stored campaign session.
        val saved = game?.takeIf { it.mode == GameMode.CAMPAIGN } ?: profile.campaignSession
        if (saved != null && saved.outcome == Outcome.READY && saved.shotsUsed > 0) {
            confirm(text(R.string.confirm_start_level_title), text(R.string.confirm_start_level_message), text(R.string.action_start)) {
                startGame(level.baseId, difficulty(), GameMode.CAMPAIGN)
            }
        } else {
            startGame(level.baseId, difficulty(), GameMode.CAMPAIGN)
        }
    }

    /**
     * Creates a fresh session with a new random id and saves it before anything is shown, then
     * resets all per-game fields for the new state.
     */
    private fun startGame(id: String, diff: Difficulty, mode: GameMode) = perform(text(R.string.loading_opening_constellation)) {
        val definition = catalogRepository.definition(id, diff)
        val started = GameEngine.start(definition, diff, mode, UUID.randomUUID().toString())
        profile = repository.saveSession(started)
        // Tips for features this level uses that the player has not yet seen.
        val introductions = levelTips(definition).keys - profile.seenTips
        // Only campaign starts mark tips as seen. Zen and daily boards do not use them up.
        if (mode == GameMode.CAMPAIGN && introductions.isNotEmpty()) profile = repository.update { it.copy(seenTips = it.seenTips + introductions) }
        game = started; endless = null; selectedId = id; angle = 0; aimHint = null; resultInfo = null
        // The tutorial only starts on the first campaign level for a player who has not finished any level yet.
        tutorialStep = if (mode == GameMode.CAMPAIGN && id == "level-0001" && !profile.tutorialCompleted && profile.progressByDifficulty.values.all { it.completedVariantIds.isEmpty() }) 0 else null
        // A game started while backgrounded opens paused, with audio off.
        pauseRequested = !foreground; freeChoice = if (mode == GameMode.ZEN) UiFreeMode.ZEN else UiFreeMode.INFINITE
        animationEvents = emptyList(); preview = GameEngine.preview(started, angle); screen = if (foreground) gameScreen(started) else UiScreen.PAUSED
        audio.setActive(foreground)
    }

    /**
     * Opens the free-mode menu once loading has finished and no action is running.
     */
    override fun onOpenFreeGame() { if (!busy && loaded) { screen = UiScreen.FREE_MODE_SELECT; render() } }

    /**
     * Zen first opens a board picker. Infinite asks before replacing an existing free session of
     * either kind.
     */
    override fun onStartFreeMode(mode: UiFreeMode) {
        if (!loaded || busy) return
        freeChoice = mode
        if (mode == UiFreeMode.ZEN) { screen = UiScreen.ZEN_SELECT; render(); return }
        if (profile.freeSession != null) {
            confirm(text(R.string.confirm_new_free_title), text(R.string.confirm_replace_free_message), text(R.string.action_new_game)) { newFree(mode) }
        } else newFree(mode)
    }

    /**
     * Starts a chosen Zen board. It ignores unknown ids and asks before replacing an existing free
     * session.
     */
    override fun onChooseZenLevel(levelId: String) {
        if (!loaded || busy || catalog!!.levels.none { it.id == levelId }) return
        if (profile.freeSession != null) confirm(text(R.string.confirm_start_board_title), text(R.string.confirm_replace_free_message), text(R.string.action_start)) {
            startGame(levelId, difficulty(), GameMode.ZEN)
        } else startGame(levelId, difficulty(), GameMode.ZEN)
    }

    /**
     * require throws for an unknown id, and perform reports that as a failed action.
     */
    override fun onToggleZenFavorite(levelId: String) = perform {
        require(catalog!!.levels.any { it.id == levelId })
        // Toggles membership: a favorite id is removed, any other id is added.
        profile = repository.update { p -> p.copy(zenFavorites = if (levelId in p.zenFavorites) p.zenFavorites - levelId else p.zenFavorites + levelId) }
    }

    /**
     * Opens the daily screen and silences game audio.
     */
    override fun onOpenDaily() { if (loaded && !busy) { audio.setActive(false); screen = UiScreen.DAILY; render() } }

    /**
     * Resumes today's daily only when it matches the current difficulty and is unfinished.
     * Otherwise it starts a new one, asking first if that would replace a started, unfinished
     * daily.
     */
    override fun onStartDaily() {
        if (!loaded || busy) return
        // LocalDate.toString gives the ISO date string that the stored session date is compared
        // with.
        val today = LocalDate.now().toString()
        val saved = profile.dailySession
        if (saved != null && saved.date == today && saved.state.difficulty == difficulty() && saved.state.outcome == Outcome.READY) {
            perform(text(R.string.loading_resuming_daily)) { restoreNow(profile.dailySession!!.state) }
            return
        }
        // This covers a started, unfinished daily from another day or difficulty, which a new
        // start would replace.
        if (saved != null && saved.state.outcome == Outcome.READY && saved.state.shotsUsed > 0) {
            confirm(text(R.string.confirm_start_daily_title), text(R.string.confirm_start_daily_message), text(R.string.action_start)) { startDaily(today, difficulty()) }
        } else startDaily(today, difficulty())
    }

    /**
     * Wraps startDailyLoad in perform so the daily load gets the busy guard and the loading label.
     */
    private fun startDaily(date: String, diff: Difficulty) = perform(text(R.string.loading_daily)) {
        startDailyLoad(date, diff)
    }

    /**
     * Restores whichever free session is stored. An endless run without a current wave does
     * nothing, and no session at all opens the mode menu.
     */
    fun resumeFree() {
        if (!loaded || busy) return
        perform(text(R.string.loading_resuming_game)) {
            when (val saved = profile.freeSession) {
                is FreeSession.Zen -> restoreNow(saved.state)
                is FreeSession.Endless -> saved.run.currentGame?.let { restoreNow(it) }
                null -> screen = UiScreen.FREE_MODE_SELECT
            }
        }
    }

    /**
     * Zen picks a random catalog board through startGame. Infinite builds a new endless run,
     * starting at cursor 0 with a zero score.
     */
    private fun newFree(mode: UiFreeMode) {
        if (mode == UiFreeMode.ZEN) {
            catalog?.levels?.let { levels ->
                val index = SecureRandom().nextInt(levels.size)
                startGame(levels[index].id, difficulty(), GameMode.ZEN)
            }
            return
        }
        perform(text(R.string.loading_first_wave)) {
            // 16-digit hex seed for the endless deck
            val seed = java.lang.Long.toUnsignedString(SecureRandom().nextLong(), 16).padStart(16, '0')
            // The deck for this seed and difficulty. The last argument is the cursor of the first
            // wave.
            val selection = EndlessDeck.choose(catalog!!.levels, seed, difficulty(), 0L)
            // Cuts everything after the last '-', the same suffix variantId() appends, to get the
            // base level id.
            val level = catalogRepository.definition(selection.variantId.substringBeforeLast('-'), difficulty())
            val state = GameEngine.start(level, difficulty(), GameMode.ENDLESS, UUID.randomUUID().toString())
            // The run snapshot starts with cursor 0 and score 0 and holds the first wave as its
            // current game.
            val saved = EndlessRunSnapshot(UUID.randomUUID().toString(), seed, difficulty(), selection.orderedVariantIds, 0L, 0L, state)
            profile = repository.saveEndlessRun(saved)
            endless = saved
            game = state
            tutorialStep = null
            angle = 0
            animationEvents = emptyList()
            aimHint = null
            resultInfo = null
            pauseRequested = !foreground
            preview = GameEngine.preview(state, 0)
            screen = if (foreground) UiScreen.FREE_GAME else UiScreen.PAUSED
            audio.setActive(foreground)
        }
    }

    /**
     * Daily goes back to the daily screen. Campaign starts the next catalog level, or opens the
     * map after the last one. Zen moves to the next board. Endless loads the next wave only after
     * a win and starts a new run otherwise.
     */
    override fun onNextLevel() {
        val current = game ?: return
        if (current.mode == GameMode.DAILY) return onOpenDaily()
        if (current.mode == GameMode.CAMPAIGN) {
            val index = catalog!!.levels.indexOfFirst { it.id == current.level.baseId }
            catalog!!.levels.getOrNull(index + 1)?.let {
                startGame(it.id, current.difficulty, GameMode.CAMPAIGN)
            } ?: onOpenMap()
            return
        }
        if (current.mode == GameMode.ZEN) {
            val index = catalog!!.levels.indexOfFirst { it.id == current.level.baseId }
            // Wraps around: the last of 120 boards (index 119) is followed by index 0.
            val next = (index + 1).mod(catalog!!.levels.size)
            startGame(catalog!!.levels[next].id, current.difficulty, GameMode.ZEN)
            return
        }
        // A lost endless wave ends the run, so "next" means a fresh run.
        if (current.outcome != Outcome.WON) return newFree(UiFreeMode.INFINITE)
        endless?.let { run ->
            perform(text(R.string.loading_next_wave)) {
                nextLevelLoad(run)
            }
        }
    }

    /**
     * Replays the same level and mode. A restarted endless run is a whole new run, and a restarted
     * daily uses the stored session's date.
     */
    override fun onRestart() {
        val current = game ?: return
        val restart = {
            when {
                current.mode == GameMode.ENDLESS -> newFree(UiFreeMode.INFINITE)
                current.mode == GameMode.DAILY -> startDaily(profile.dailySession!!.date, current.difficulty)
                else -> startGame(current.level.baseId, current.difficulty, current.mode)
            }
        }
        // Confirmation is needed only when an unfinished game already has shots to lose.
        if (current.shotsUsed > 0 && current.outcome == Outcome.READY) {
            confirm(
                text(R.string.confirm_restart_title),
                text(
                    if (current.mode == GameMode.ENDLESS) R.string.confirm_restart_run_message
                    else R.string.confirm_restart_level_message
                ),
                text(R.string.action_restart),
                restart
            )
        } else {
            restart()
        }
    }

    /**
     * Updates the aim while play is allowed. Only the preview part of the model is refreshed,
     * through renderAim.
     */
    override fun onAimChanged(angleMilliDegrees: Int) {
        val current = game ?: return
        if (!canPlay()) return
        val clamped = angleMilliDegrees.coerceIn(-75_000, 75_000)
        // Skips recomputing when the angle is unchanged and there is neither a missing preview nor
        // a hint to clear.
        if (clamped == angle && preview != null && aimHint == null) return
        angle = clamped
        aimHint = null
        preview = GameEngine.preview(current, angle)
        renderAim(current)
    }

    /**
     * Relative adjustment. onAimChanged applies the ±75,000 clamp.
     */
    override fun onPreciseAdjust(deltaMilliDegrees: Int) {
        onAimChanged(angle + deltaMilliDegrees)
    }

    /**
     * Swaps the current and next bubbles. During the tutorial this only advances to step 2 and is
     * never saved.
     */
    override fun onSwap() {
        val current = game ?: return
        if (!canPlay()) return
        val swapped = GameEngine.swap(current)
        game = swapped
        if (tutorialStep != null) {
            tutorialStep = 2
            render()
            return
        }
        // Keeps the endless snapshot's current wave in step, so the saved run matches the game.
        if (swapped.mode == GameMode.ENDLESS) endless = endless?.copy(currentGame = swapped)
        render()
        persist { repository.saveSession(swapped) }
    }

    /**
     * Fires a shot at the clamped angle. The state, score and screen change at once, the
     * animations play, and the save runs after the render.
     */
    override fun onShoot(angleMilliDegrees: Int) {
        val current = game ?: return
        if (!canPlay()) return
        if (tutorialStep != null) {
            // In the tutorial, shoot only moves step 0 to 1 and never fires.
            if (tutorialStep == 0) tutorialStep = 1
            render()
            return
        }
        val shot = GameEngine.shoot(current, angleMilliDegrees.coerceIn(-75_000, 75_000))
        // A rejected shot changes nothing in the game. It only moves the aim to that angle and
        // shows the no-room hint.
        if (!shot.accepted) {
            angle = angleMilliDegrees.coerceIn(-75_000, 75_000)
            preview = GameEngine.preview(current, angle)
            aimHint = text(R.string.aim_no_room)
            renderAim(current)
            return
        }
        aimHint = null
        // A wave's score is added to the run total only once the wave ends. For example, a run at
        // 1,000 whose wave ends on 400 becomes 1,400. While the wave is still READY, uiGame adds
        // it for display.
        val nextRun = endless?.copy(score = if (shot.state.outcome == Outcome.READY) endless!!.score else safeAdd(endless!!.score, shot.state.score), currentGame = shot.state)
        if (shot.state.outcome != Outcome.READY) {
            // Taken before persist updates the profile, so previousBest is the best from before
            // this game.
            resultInfo = resultInfoFor(shot.state, nextRun)
        }
        game = shot.state
        endless = nextRun
        angle = angleMilliDegrees
        // Animations are built only when they can be watched. Otherwise the queue stays empty and
        // the screen goes straight to its final value.
        animationEvents = if (foreground && !pauseRequested) animations(current, shot) else emptyList()
        preview = if (shot.state.outcome == Outcome.READY) GameEngine.preview(shot.state, angle) else null
        // Backgrounded or pause-requested shots land on the paused screen. Without animations the
        // outcome screen shows at once; with animations the game screen stays until the queue
        // empties.
        if (!foreground || pauseRequested) {
            screen = UiScreen.PAUSED
        } else if (animationEvents.isEmpty()) {
            screen = outcomeScreen(shot.state)
        } else {
            screen = gameScreen(shot.state)
            cueFor(animationEvents.first())
        }
        render()
        // shootRecord receives the run snapshot, the previous state and the shot, and returns the
        // saved profile.
        persist { shootRecord(nextRun, current, shot) }
    }

    /**
     * Captures the best score and whether it was beaten, before the result is saved. Campaign and
     * daily count only wins; campaign also needs an earlier best above 0. Endless compares the run
     * total, and Zen never records.
     */
    private fun resultInfoFor(state: GameState, run: EndlessRunSnapshot?): ResultInfo {
        val key = state.level.variantId
        return when (state.mode) {
            GameMode.CAMPAIGN -> {
                val best = profile.progressByDifficulty[state.difficulty]
                    ?.bestByVariantId?.get(key)?.bestScore ?: 0L
                ResultInfo(state.sessionId, state.turnId, best, state.outcome == Outcome.WON && best > 0 && state.score > best)
            }
            GameMode.ENDLESS -> {
                val best = profile.statsByDifficulty[state.difficulty]?.endlessBestScore ?: 0L
                ResultInfo(state.sessionId, state.turnId, best, (run?.score ?: 0L) > best)
            }
            GameMode.ZEN -> ResultInfo(state.sessionId, state.turnId, 0L, false)
            GameMode.DAILY -> {
                val date = profile.dailySession?.date
                // The daily best is looked up under the stored session's date, not under today's
                // date.
                val best = date?.let { profile.dailyResults[DailyChallenge.resultKey(it, state.difficulty)]?.score } ?: 0L
                ResultInfo(state.sessionId, state.turnId, best, state.outcome == Outcome.WON && state.score > best)
            }
        }
    }

    /**
     * Removes the head of the queue once the UI reports it finished. Ids that are not at the head
     * are ignored, so repeated or late callbacks do nothing.
     */
    override fun onAnimationFinished(eventId: Long) {
        val event = animationEvents.firstOrNull()
        if (event != null && event.id == eventId) {
            animationEvents = animationEvents.drop(1)
            if (animationEvents.isEmpty()) {
                val game = game ?: return
                // Stay paused while in the background, after a pause request or when a save failed.
                screen = if (foreground && !pauseRequested && !pendingSaves.failed) outcomeScreen(game)
                else UiScreen.PAUSED
            } else {
                // Plays the next event's sound as it becomes the head.
                cueFor(animationEvents.first())
            }
            render()
        }
    }

    /**
     * Drops any queued animations, so uiGame shows the full score and streak on the paused screen.
     */
    override fun onPause() {
        if (game == null) return
        pauseRequested = true
        animationEvents = emptyList()
        screen = UiScreen.PAUSED
        audio.setActive(false)
        render()
    }

    /**
     * Leaves the pause only when no action runs and no save has failed. After a failure the game
     * stays paused until a retry succeeds.
     */
    override fun onResume() {
        val game = game
        if (game != null && !busy && !pendingSaves.failed) {
            pauseRequested = false
            screen = outcomeScreen(game)
            // Audio comes back only for a game still in play.
            audio.setActive(foreground && game.outcome == Outcome.READY)
            render()
        }
    }

    /**
     * Pauses a game or result screen. Other screens only lose audio.
     */
    fun onBackground() {
        foreground = false
        audio.setActive(false)
        if (game != null && screen in gameScreens) onPause()
    }

    /**
     * Does not unpause. A paused game waits for an explicit resume.
     */
    fun onForeground() {
        foreground = true
        render()
    }

    /**
     * Goes to the start screen, dropping animations and audio. The running game stays in memory.
     */
    override fun onReturnToStart() {
        if (busy) return
        animationEvents = emptyList()
        audio.setActive(false)
        screen = UiScreen.START
        render()
    }

    /**
     * Remembers the current screen so onBack can return to it. The same applies to statistics and
     * credits.
     */
    override fun onOpenSettings() {
        if (busy) return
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

    /**
     * Maps back per screen: a game pauses, a pause resumes, overlays return to returnScreen, a
     * result goes to its mode's menu, and anything unlisted goes to start.
     */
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

    /**
     * Cancels the pending auto-clear. The message stays while a save has failed.
     */
    override fun onDismissError() {
        noticeJob?.cancel()
        // A failed save keeps its error visible until it is retried.
        if (!pendingSaves.failed) error = null
        render()
    }

    override fun onRetryLoad() {
        retryLoad()
    }

    /**
     * perform waits for the queued saves before this action. If that wait throws, the failure
     * message replaces the notice; only a successful flush reaches the notice.
     */
    override fun onRetrySave() = perform(text(R.string.loading_saving_move)) {
        notice(text(R.string.notice_move_saved))
    }

    /**
     * Restarts the tutorial level with the same session id and an empty board state, and stores it
     * as the campaign session with the tutorial marked complete.
     */
    override fun onFinishTutorial() {
        perform {
            // return@perform leaves only the action, so perform still clears busy and renders.
            val active = game ?: return@perform
            if (tutorialStep == null) return@perform
            val next = GameEngine.start(
                level = active.level,
                difficulty = active.difficulty,
                mode = active.mode,
                sessionId = active.sessionId
            )
            profile = repository.update { it.copy(campaignSession = next, tutorialCompleted = true) }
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
            // Turning sound off also stops anything already playing.
            if (setting == UiSetting.SOUND && !enabled) audio.stop()
            // The aim guide depends on this setting, so the preview is rebuilt at the current
            // angle.
            if (setting == UiSetting.FULL_AIM_GUIDE) game?.let { preview = GameEngine.preview(it, angle) }
        }
    }

    /**
     * Waits for queued saves before reading the export.
     */
    suspend fun exportPayload(): ByteArray {
        pendingSaves.flush()
        return repository.exportPayload()
    }

    suspend fun flushPendingSaves() {
        pendingSaves.flush()
    }

    /**
     * Parses backup bytes off the main thread. Invalid bytes become an error message. A valid
     * backup becomes a confirmation that counts its completed variants, and only the confirm
     * button applies it, inside a second perform.
     */
    fun importPayload(bytes: ByteArray) {
        perform(text(R.string.loading_checking_backup)) {
            val imported = try {
                withContext(Dispatchers.Default) { importPayloadPrepare(bytes) }
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (problem: Exception) {
                // Bytes that are not a valid backup are reported as a failed import.
                error = text(R.string.import_failed, problem.message.orEmpty())
                return@perform
            }
            // Counts completed variants over all difficulties for the plural message.
            val solvedVariants = imported.progressByDifficulty.values.sumOf { progress ->
                progress.completedVariantIds.size
            }
            confirmation = UiConfirmation(
                title = text(R.string.confirm_restore_title),
                message = plural(R.plurals.confirm_restore_message, solvedVariants),
                confirmLabel = text(R.string.action_restore)
            )
            pendingAction = {
                perform(text(R.string.loading_restoring)) { importPayloadApply(imported) }
            }
        }
    }

    /**
     * Shows a message with no auto-clear.
     */
    fun reportMessage(message: String) {
        error = message
        render()
    }

    /**
     * Unlike onDismissError, this clears the message even while a save failure is pending.
     */
    fun dismissMessage() {
        error = null
        render()
    }

    /**
     * Reloads only after a failed load, never while an action runs.
     */
    fun retryLoad() {
        if (!loaded && !busy) loadProfile()
    }

    /**
     * Replays the turn's events on a local copy of the board, producing one animation per visual
     * step with before and after boards. It assumes the turn has a Placed event and a preview,
     * which an accepted shot provides.
     */
    private fun animations(before: GameState, result: TurnResult): List<UiAnimationEvent> {
        val out = mutableListOf<UiAnimationEvent>()
        // The board with the shot bubble placed, used as the "after" of the shot animation and the
        // start for the events that follow.
        var board = before.board.with(
            result.events.filterIsInstance<TurnEvent.Placed>().first().cell,
            Bubble.Color(result.events.filterIsInstance<TurnEvent.Placed>().first().colorId)
        )
        val preview = result.preview!!
        // The flight path as a polyline: the first segment's start, then every segment's end.
        val points = listOf(preview.segments.first().from) + preview.segments.map { it.to }
        val length = points.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y) }
        val placed = result.events.filterIsInstance<TurnEvent.Placed>().first()
        out += UiAnimationEvent(
            ++eventId, UiEventKind.SHOT,
            bubble = visual(CellBubble(placed.cell, Bubble.Color(placed.colorId))),
            trajectory = points.map(::point),
            before = before.board.cells.map(::visual),
            after = board.cells.map(::visual),
            durationMillis = ((length / 45.0) * 1000.0).toInt().coerceIn(100, 1500)
        )
        for (event in result.events) {
            when (event) {
                is TurnEvent.Matched -> {
                    // Each match removes its cells, so later steps start from the board the player
                    // has just seen.
                    val next = Board.of(board.cells.filterNot { it.cell in event.cells })
                    out += UiAnimationEvent(
                        ++eventId, UiEventKind.MATCH,
                        before = board.cells.map(::visual),
                        after = next.cells.map(::visual),
                        affected = board.cells.filter { it.cell in event.cells }.map(::visual),
                        durationMillis = 140
                    )
                    board = next
                }
                is TurnEvent.Dropped -> {
                    // Dropped cells are removed the same way.
                    val next = Board.of(board.cells.filterNot { it.cell in event.cells })
                    out += UiAnimationEvent(
                        ++eventId, UiEventKind.DROP,
                        before = board.cells.map(::visual),
                        after = next.cells.map(::visual),
                        affected = board.cells.filter { it.cell in event.cells }.map(::visual),
                        durationMillis = 320
                    )
                    board = next
                }
                TurnEvent.Won -> out += UiAnimationEvent(
                    ++eventId, UiEventKind.VICTORY,
                    before = board.cells.map(::visual),
                    after = board.cells.map(::visual),
                    durationMillis = 220
                )
                is TurnEvent.Lost -> out += UiAnimationEvent(
                    ++eventId, UiEventKind.DEFEAT,
                    before = board.cells.map(::visual),
                    after = board.cells.map(::visual),
                    durationMillis = 120
                )
                else -> Unit
            }
        }
        // The regular score is shown on the last clearing animation, the unused-shot bonus on the victory.
        val scored = result.events.filterIsInstance<TurnEvent.Scored>().firstOrNull { it.unusedShotBonus == 0L }
        // Gives the last clearing step at least 420 ms so the points can be read.
        if (scored != null) {
            val index = out.indexOfLast { it.kind == UiEventKind.MATCH || it.kind == UiEventKind.DROP }
            if (index >= 0) {
                out[index] = out[index].copy(
                    durationMillis = maxOf(out[index].durationMillis, 420),
                    points = scored.points,
                    multiplier = scored.multiplier
                )
            }
        }
        // The Scored event that carries an unused-shot bonus goes on the victory step, which lasts
        // 650 ms.
        val victory = result.events.filterIsInstance<TurnEvent.Scored>().firstOrNull { it.unusedShotBonus > 0L }
        if (victory != null) {
            val index = out.indexOfLast { it.kind == UiEventKind.VICTORY }
            if (index >= 0) out[index] = out[index].copy(durationMillis = 650, points = victory.points)
        }
        return out
    }

    /**
     * Plays the event's sound and vibration as the profile settings allow.
     */
    private fun cueFor(event: UiAnimationEvent) {
        val cue = when (event.kind) {
            UiEventKind.SHOT -> AudioController.Cue.LAUNCH
            UiEventKind.MATCH -> AudioController.Cue.MATCH
            UiEventKind.DROP -> AudioController.Cue.DROP
            UiEventKind.BOUNCE -> AudioController.Cue.BOUNCE
            UiEventKind.VICTORY -> AudioController.Cue.VICTORY
            UiEventKind.DEFEAT -> AudioController.Cue.DEFEAT
        }
        audio.play(cue, profile.settings.sound, profile.settings.vibration)
    }

    /**
     * Fast path for aiming: only the preview and input flag of the current model change. It falls
     * back to a full render when the model has no game yet.
     */
    private fun renderAim(state: GameState) {
        val current = mutableUi.value
        val game = current.game ?: return render()
        mutableUi.value = current.copy(
            game = game.copy(preview = uiPreview(state), inputEnabled = canPlay())
        )
    }

    /**
     * Builds the aim overlay. The guide length comes from the setting or difficulty, and the
     * target marker and its text appear only for a legal shot.
     */
    private fun uiPreview(state: GameState): UiPreview {
        val raw = preview ?: return UiPreview(angle, rejectionLabel = aimHint)
        // Full guide when the setting is on or on EASY, first bounce on MEDIUM, short otherwise.
        val guide = if (profile.settings.fullAimGuide || state.difficulty == Difficulty.EASY) Guide.FULL
        else if (state.difficulty == Difficulty.MEDIUM) Guide.FIRST_BOUNCE else Guide.SHORT
        val legal = raw.target != null && raw.rejection == null
        val drawGuide = legal && when (guide) {
            Guide.FULL -> true
            // On the first-bounce level, the target is marked only for a path with no bounce.
            Guide.FIRST_BOUNCE -> raw.segments.none { it.bounceAfter }
            Guide.SHORT -> false
        }
        val target = raw.target?.takeIf { drawGuide }?.let { point(HexGrid.center(it)) }
        return UiPreview(
            angle,
            guidePoints(raw.segments, guide),
            legal,
            target,
            aimHint,
            raw.target?.takeIf { legal }?.let { text(R.string.target_description, it.row + 1, it.column + 1) }
        )
    }

    /**
     * Builds the in-game view for any mode from the state, the endless snapshot and the animation
     * queue.
     */
    private fun uiGame(state: GameState, levels: List<RuntimeLevel>): UiGame {
        val level = levels.firstOrNull { it.id == state.level.baseId }
        val totalStars = state.level.board.cells.count { it.bubble == Bubble.Star }
        // Points still to be animated are held back so the score counts up. A total of 500 with
        // 120 pending shows 380.
        val eventPoints = animationEvents.sumOf { it.points }
        val totalScore = when {
            // The running run total is the finished waves plus the live wave. After the wave ends
            // the snapshot already includes it.
            state.mode == GameMode.ENDLESS && state.outcome == Outcome.READY ->
                safeAdd(endless?.score ?: 0L, state.score)
            state.mode == GameMode.ENDLESS -> endless?.score ?: state.score
            else -> state.score
        }
        val showShotCount = state.mode != GameMode.ZEN
        val modeLabel = when (state.mode) {
            GameMode.CAMPAIGN -> text(R.string.label_level, level?.ordinal ?: 1)
            GameMode.ZEN -> text(R.string.label_zen_mode)
            GameMode.ENDLESS -> text(R.string.label_wave, endless?.cursor?.plus(1) ?: 1L)
            GameMode.DAILY ->
                text(R.string.label_daily, profile.dailySession?.date?.let(::shortDate).orEmpty())
        }
        return UiGame(
            levelLabel = modeLabel,
            title = level?.let { levelTitle(it.ordinal) }.orEmpty(),
            objectiveLabel = objectiveText(state.level.objective),
            objectiveProgress = if (totalStars > 0) "${state.rescuedStars} / $totalStars" else "",
            shotsRemaining = if (showShotCount) (state.level.maxShots - state.shotsUsed).coerceAtLeast(0) else null,
            maxShots = if (showShotCount) state.level.maxShots else null,
            score = (totalScore - eventPoints).coerceAtLeast(0L),
            streak = if (animationEvents.isEmpty()) state.streak else 0,
            difficulty = UiDifficulty.valueOf(state.difficulty.name),
            threeStarShots = if (state.mode in setOf(GameMode.CAMPAIGN, GameMode.DAILY)) {
                state.level.threeStarMaxShots
            } else {
                null
            },
            twoStarShots = if (state.mode in setOf(GameMode.CAMPAIGN, GameMode.DAILY)) {
                state.level.twoStarMaxShots
            } else {
                null
            },
            shotsUsed = state.shotsUsed,
            board = state.board.cells.map { visual(it) },
            currentBubble = colorBubble(state.currentColor),
            nextBubble = colorBubble(state.nextColor),
            preview = uiPreview(state),
            events = animationEvents,
            // Any bubble reaching row 10 or beyond triggers the warning.
            danger = state.board.cells.any { it.cell.row >= 10 },
            preciseAim = profile.settings.preciseAim,
            inputEnabled = canPlay(),
            leftHanded = profile.settings.leftHanded,
            starsRescued = state.rescuedStars,
            starsToRescue = totalStars,
            starsPotential = potentialStars(state),
            tips = levelTips(state.level).values.toList(),
            dailyMode = state.mode == GameMode.DAILY,
            zenMode = state.mode == GameMode.ZEN,
            isFree = state.mode != GameMode.CAMPAIGN,
            tutorialStep = tutorialStep,
        )
    }

    /**
     * Builds the end screen. Score lines that are zero are dropped, and an orbit summary is added
     * when this win completes a 50-level orbit.
     */
    private fun uiResult(state: GameState, levels: List<RuntimeLevel>): UiResult {
        val currentLast = levels.lastOrNull()?.id == state.level.baseId
        val won = state.outcome == Outcome.WON
        // Record data from another session or turn is ignored.
        val info = resultInfo?.takeIf {
            it.sessionId == state.sessionId && it.turnId == state.turnId
        }
        val breakdown = state.breakdown
        val breakdownRows = if (state.mode == GameMode.ZEN) {
            emptyList()
        } else {
            listOf(
                UiScoreLine(text(R.string.score_popped), breakdown.popped),
                UiScoreLine(text(R.string.score_dropped), breakdown.dropped),
                UiScoreLine(text(R.string.score_rescued), breakdown.rescued),
                UiScoreLine(text(R.string.score_streak), breakdown.streak),
                UiScoreLine(text(R.string.score_unused), breakdown.unusedShots),
            ).filter { it.points > 0 }
        }
        val currentLevel = levels.firstOrNull { it.id == state.level.baseId }
        val currentOrdinal = currentLevel?.ordinal ?: 0
        // Each orbit groups 50 levels.
        val currentOrbitNumber = (currentOrdinal - 1) / 50 + 1
        val orbitLevels = levels.filter { orbitNumber(it) == currentOrbitNumber }
        // Requires a campaign win on the last level of an orbit (an ordinal divisible by 50) with
        // every other level of that orbit already completed.
        val orbitCompleted = state.mode == GameMode.CAMPAIGN && won &&
            currentOrdinal > 0 && currentOrdinal % 50 == 0 &&
            orbitLevels.all { it.id == state.level.baseId || completed(it, state.difficulty) }
        // The current level counts the better of this game's stars and its stored best. Other
        // levels use their stored best.
        val orbitStars = orbitLevels.sumOf { level ->
            if (level.id == state.level.baseId) {
                maxOf(
                    GameEngine.stars(state),
                    profile.progressByDifficulty[state.difficulty]
                        ?.bestByVariantId
                        ?.get(state.level.variantId)?.stars ?: 0,
                )
            } else {
                profile.progressByDifficulty[state.difficulty]
                    ?.bestByVariantId
                    ?.get(variantId(level.id, state.difficulty))?.stars ?: 0
            }
        }
        return UiResult(
            title = text(
                when {
                    won -> R.string.result_won_title
                    state.mode == GameMode.ZEN -> R.string.result_zen_title
                    else -> R.string.result_lost_title
                },
            ),
            message = when {
                won && state.mode == GameMode.ENDLESS ->
                    text(R.string.result_wave_won, endless?.cursor?.plus(1) ?: 1L)
                won && state.mode == GameMode.DAILY -> text(R.string.result_daily_won)
                won && state.mode == GameMode.CAMPAIGN && currentLast ->
                    text(R.string.result_campaign_finished)
                orbitCompleted -> text(R.string.result_orbit_done, orbitName(currentOrbitNumber))
                won -> text(R.string.result_won)
                state.lossReason == LossReason.NO_SHOTS -> text(R.string.result_no_shots)
                state.lossReason == LossReason.NO_COMBINATIONS ->
                    text(R.string.result_no_combinations)
                else -> text(R.string.result_overflow)
            },
            score = if (state.mode == GameMode.ENDLESS) {
                endless?.score ?: state.score
            } else {
                state.score
            },
            shotsUsed = state.shotsUsed,
            stars = GameEngine.stars(state),
            maxShots = if (state.mode == GameMode.ZEN) {
                null
            } else {
                state.level.maxShots
            },
            breakdown = breakdownRows,
            difficulty = UiDifficulty.valueOf(state.difficulty.name),
            previousBest = info?.previousBest ?: 0L,
            newRecord = info?.newRecord == true,
            waveScore = if (state.mode == GameMode.ENDLESS) state.score else null,
            showScore = state.mode != GameMode.ZEN,
            hasNext = !won || state.mode != GameMode.CAMPAIGN || !currentLast,
            primaryLabel = if (state.mode == GameMode.DAILY && won) {
                text(R.string.menu_daily)
            } else {
                ""
            },
            dailyDate = if (state.mode == GameMode.DAILY) {
                profile.dailySession?.date
            } else {
                null
            },
            orbitSummary = if (orbitCompleted) {
                // The stars earned out of three per orbit level.
                text(R.string.result_orbit_summary, orbitStars, orbitLevels.size * 3)
            } else {
                null
            },
        )
    }

    /** Rebuilds the whole UI model from the profile, the catalog and the running session. */
    private fun render() {
        val currentCatalog = catalog
        val levels = currentCatalog?.levels.orEmpty()
        val today = LocalDate.now()
        val settings = profile.settings
        val difficulty = difficulty()
        val progress = profile.progressByDifficulty[difficulty] ?: CampaignProgress()
        val difficultyStats = profile.statsByDifficulty[difficulty] ?: DifficultyStats()
        val currentGame = game
        // The first level not completed at this difficulty, or the last level once all are done.
        val current = levels.firstOrNull { !completed(it, difficulty) } ?: levels.lastOrNull()
        val campaignLevel = profile.campaignSession?.level?.baseId?.let { baseId ->
            levels.firstOrNull { it.id == baseId }
        } ?: current
        // The start screen shows the orbit of the campaign session, or the current level. Other
        // screens use selectedOrbit.
        val orbitNumber = if (screen == UiScreen.START) campaignLevel?.let { orbitNumber(it) } ?: 1 else selectedOrbit
        val activeOrbit = levels.filter { orbitNumber(it) == orbitNumber }
        val selected = levels.firstOrNull { it.id == selectedId }
        // A result is built only once the game has ended.
        val result = currentGame?.takeIf { it.outcome != Outcome.READY }?.let { uiResult(it, levels) }
        mutableUi.value = UiModel(
            screen = screen,
            orbit = activeOrbit.takeIf(List<RuntimeLevel>::isNotEmpty)?.let { orbitLevels ->
                UiOrbit(
                    id = "orbit-%02d".format(orbitNumber),
                    name = orbitName(orbitNumber),
                    completed = orbitLevels.count { completed(it, difficulty) },
                    total = orbitLevels.size,
                    nodes = orbitLevels.map { level ->
                        UiLevelNode(
                            id = level.id,
                            number = level.ordinal,
                            state = when {
                                // Order matters: a completed level shows as completed even if it
                                // is the current one.
                                completed(level, difficulty) -> UiLevelNode.NodeState.COMPLETED
                                level.id == current?.id -> UiLevelNode.NodeState.CURRENT
                                unlocked(level, difficulty) -> UiLevelNode.NodeState.AVAILABLE
                                else -> UiLevelNode.NodeState.LOCKED
                            },
                            stars = progress.bestByVariantId[variantId(level.id, difficulty)]?.stars ?: 0
                        )
                    }
                )
            },
            preparation = prepared?.let { level ->
                UiPreparation(
                    levelLabel = text(R.string.label_level, selected?.ordinal ?: 1),
                    title = selected?.let { levelTitle(it.ordinal) } ?: "",
                    objective = objectiveText(level.objective),
                    newTips = levelTips(level)
                        .filterKeys { it !in profile.seenTips }.values.toList(),
                    difficulty = UiDifficulty.valueOf(difficulty.name),
                    shots = level.maxShots,
                    threeStarShots = level.threeStarMaxShots,
                    twoStarShots = level.twoStarMaxShots,
                    bestStars = progress.bestByVariantId[level.variantId]?.stars ?: 0,
                    bestScore = progress.bestByVariantId[level.variantId]?.bestScore ?: 0L,
                    instruction = introduction(selected?.ordinal ?: 1)
                )
            },
            game = currentGame?.let { uiGame(it, levels) },
            result = result,
            statistics = statisticsFor(difficulty, levels.size),
            statisticsByDifficulty = Difficulty.entries.associate {
                UiDifficulty.valueOf(it.name) to statisticsFor(it, levels.size)
            },
            achievements = KNOWN_ACHIEVEMENTS.map { id ->
                val labels = achievementTexts.getValue(id)
                UiAchievement(text(labels.first), text(labels.second), id in profile.achievements)
            },
            developmentCatalog = catalog?.buildStage != "full",
            orbitNumber = selectedOrbit,
            settings = listOf(
                UiSettingValue(UiSetting.SOUND, settings.sound),
                UiSettingValue(UiSetting.VIBRATION, settings.vibration),
                UiSettingValue(UiSetting.SYMBOLS, settings.symbols),
                UiSettingValue(UiSetting.FULL_AIM_GUIDE, settings.fullAimGuide),
                UiSettingValue(UiSetting.PRECISE_AIM, settings.preciseAim),
                UiSettingValue(UiSetting.LEFT_HANDED, settings.leftHanded),
                UiSettingValue(UiSetting.REDUCED_MOTION, settings.reducedMotion)
            ),
            difficulty = UiDifficulty.valueOf(difficulty.name),
            currentLevelLabel = text(R.string.label_level, campaignLevel?.ordinal ?: 1) + (profile.campaignSession?.let { session ->
                " · ${text(UiDifficulty.valueOf(session.difficulty.name).label)}"
            } ?: ""),
            currentOrbitName = orbitName(orbitNumber),
            freeMode = freeChoice,
            freeModeScore = if (currentGame?.mode == GameMode.ENDLESS && currentGame.outcome == Outcome.READY) {
                safeAdd(endless?.score ?: 0L, currentGame.score)
            } else endless?.score ?: 0L,
            freeModeBest = difficultyStats.endlessBestScore,
            versionLabel = "0.14.3 (27)",
            allLevelsUnlocked = settings.unlockAllLevels,
            testModeAvailable = catalog?.buildStage != "full",
            freeModeBestByDifficulty = Difficulty.entries.associate { baseDifficulty ->
                UiDifficulty.valueOf(baseDifficulty.name) to (profile.statsByDifficulty[baseDifficulty]?.endlessBestScore ?: 0L)
            },
            symbolsEnabled = settings.symbols,
            preciseAim = settings.preciseAim,
            reducedMotion = settings.reducedMotion,
            firstRun = profile.progressByDifficulty.values.all { it.completedVariantIds.isEmpty() } &&
                profile.campaignSession == null,
            hasCampaignSession = profile.campaignSession != null,
            hasFreeSession = profile.freeSession != null,
            canRetryLoad = !loaded && !busy,
            canRetrySave = pendingSaves.failed,
            loadingMessage = loadingLabel ?: if (!loaded && busy) text(R.string.loading_constellations) else null,
            errorMessage = error,
            confirmation = confirmation,
            dailyDate = today.toString(),
            dailyBestStars = Difficulty.entries.associate { baseDifficulty ->
                UiDifficulty.valueOf(baseDifficulty.name) to (profile.dailyResults[DailyChallenge.resultKey(today.toString(), baseDifficulty)]?.stars ?: 0)
            },
            dailyBestScores = Difficulty.entries.associate { baseDifficulty ->
                UiDifficulty.valueOf(baseDifficulty.name) to (profile.dailyResults[DailyChallenge.resultKey(today.toString(), baseDifficulty)]?.score ?: 0L)
            },
            dailyCanResume = profile.dailySession?.let { session ->
                session.date == today.toString() && session.state.difficulty == difficulty &&
                    session.state.outcome == Outcome.READY
            } == true,
            dailyLevelNumber = if (levels.isEmpty()) 1 else levels.first { it.id == DailyChallenge.levelId(today, difficulty, levels) }.ordinal,
            zenLevels = activeOrbit.map { level ->
                UiZenLevel(level.id, level.ordinal, levelTitle(level.ordinal), level.id in profile.zenFavorites)
            }
        )
    }

    /**
     * Shots, swaps and aim are accepted only when every condition holds: idle, foreground, not
     * paused, on a game screen, no animations, game in play, no dialog and no failed save.
     */
    private fun canPlay(): Boolean =
        !busy && foreground && !pauseRequested &&
            screen in setOf(UiScreen.GAME, UiScreen.FREE_GAME) &&
        animationEvents.isEmpty() && game?.outcome == Outcome.READY && confirmation == null && !pendingSaves.failed

    /**
     * The current difficulty always comes from the profile's last chosen one.
     */
    private fun difficulty(): Difficulty = profile.settings.lastDifficulty
    /**
     * For example, ("level-0007", MEDIUM) gives "level-0007-medium".
     */
    private fun variantId(id: String, difficulty: Difficulty): String = "$id-${difficulty.name.lowercase(Locale.ROOT)}"
    /**
     * Completion is tracked per variant, so a level done on one difficulty is not done on another.
     */
    private fun completed(level: RuntimeLevel, difficulty: Difficulty): Boolean =
        variantId(level.id, difficulty) in (profile.progressByDifficulty[difficulty]?.completedVariantIds ?: emptySet())

    /**
     * Level 1 is always open. Any other level opens once it or the entry just before it in
     * catalog.levels is completed at that difficulty. For ordinal 5 that is levels[3]. While
     * settings.unlockAllLevels is on, every level is open.
     */
    private fun unlocked(level: RuntimeLevel, difficulty: Difficulty): Boolean =
        profile.settings.unlockAllLevels || level.ordinal == 1 || completed(level, difficulty) ||
            catalog!!.levels.getOrNull(level.ordinal - 2)?.let { completed(it, difficulty) } == true
    /**
     * The first level not completed at the current difficulty, or the last one when all are.
     */
    internal fun nextCampaignLevel(): RuntimeLevel =
        catalog!!.levels.firstOrNull { !completed(it, difficulty()) } ?: catalog!!.levels.last()

    /**
     * Instruction text for the first five levels only. Level 1's text follows the precise-aim
     * setting.
     */
    private fun introduction(ordinal: Int): String = when (ordinal) {
        1 -> text(if (profile.settings.preciseAim) R.string.instruction_aim_precise else R.string.instruction_aim_drag)
        2, 3 -> text(R.string.instruction_match)
        4, 5 -> text(R.string.instruction_drop)
        else -> ""
    }
    /**
     * Missing progress or stats count as zero through default objects.
     */
    private fun statisticsFor(difficulty: Difficulty, totalLevels: Int): UiStatistics {
        val progress = profile.progressByDifficulty[difficulty] ?: CampaignProgress()
        val statistics = profile.statsByDifficulty[difficulty] ?: DifficultyStats()
        return UiStatistics(
            levelsCompleted = progress.completedVariantIds.size.toLong(),
            totalLevels = totalLevels.toLong(),
            wins = statistics.campaignWins,
            bubblesCleared = statistics.bubblesCleared,
            starsEarned = progress.bestByVariantId.values.sumOf { it.stars.toLong() },
            freeBestScore = statistics.endlessBestScore,
            losses = statistics.campaignLosses,
            shots = statistics.campaignShots,
            campaignScore = statistics.campaignScore,
            endlessWaves = statistics.endlessWaves,
        )
    }
    /**
     * Keyed by tip id so seenTips can filter out tips already shown. The order is rock, star, then
     * color set.
     */
    private fun levelTips(level: LevelDefinition): Map<String, UiTip> = buildMap {
        if (level.board.cells.any { it.bubble == Bubble.Rock }) put(TIP_ROCK, UiTip(
            text(R.string.tip_rock_title), text(R.string.tip_rock_text), UiBubbleKind.ROCK,
        ))
        if (level.board.cells.any { it.bubble == Bubble.Star }) put(TIP_STAR, UiTip(
            text(R.string.tip_star_title), text(R.string.tip_star_text), UiBubbleKind.STAR,
        ))
        (level.objective as? Objective.ClearColorSet)?.let {
            put(TIP_COLOR_SET, UiTip(
                text(R.string.tip_color_set_title),
                text(R.string.tip_color_set_text, colorList(it.colorIds)),
            ))
        }
    }

    /**
     * Ordinals 1 to 50 are orbit 1, and 51 to 100 are orbit 2.
     */
    internal fun orbitNumber(level: RuntimeLevel): Int =
        ((level.ordinal - 1) / 50) + 1
    /**
     * A game in play maps to its mode's game screen. An ended game maps to the result screen.
     */
    private fun outcomeScreen(state: GameState): UiScreen = when (state.outcome) {
        Outcome.READY -> gameScreen(state)
        Outcome.WON -> UiScreen.WON
        Outcome.LOST -> UiScreen.LOST
    }
    /**
     * Campaign uses the game screen, and every other mode uses the free-game screen.
     */
    private fun gameScreen(state: GameState): UiScreen =
        if (state.mode == GameMode.CAMPAIGN) UiScreen.GAME else UiScreen.FREE_GAME

    private fun objectiveText(objective: Objective): String = when (objective) {
        Objective.ClearColors -> text(R.string.objective_clear_all)
        Objective.RescueStars -> text(R.string.objective_rescue_stars)
        is Objective.ClearColorSet -> text(R.string.objective_clear_set, colorList(objective.colorIds))
    }

    /**
     * Read on each use from the application.
     */
    private val resources: Resources
        get() = getApplication<Application>().resources

    internal fun text(id: Int, vararg args: Any): String = resources.getString(id, *args)

    /**
     * The count serves both to pick the plural form and as the format argument.
     */
    private fun plural(id: Int, count: Int): String = resources.getQuantityString(id, count, count)

    /**
     * Orbits beyond the named list get the fallback name.
     */
    private fun orbitName(number: Int): String =
        resources.getStringArray(R.array.orbit_names).getOrElse(number - 1) { text(R.string.orbit_name_fallback) }

    /**
     * Titles come from the first-orbit array while it has entries. Past that, the generic title is
     * used: ordinal 58 gives orbit 2, position 8.
     */
    private fun levelTitle(ordinal: Int): String {
        val index = ordinal - 1
        return resources.getStringArray(R.array.orbit_one_level_titles).getOrNull(index)
            ?: text(R.string.level_title_generic, index / 50 + 1, index % 50 + 1)
    }

    // Joins the color names pairwise with the localized "two items" pattern.
    private fun colorList(ids: List<Int>): String {
        val names = resources.getStringArray(R.array.color_names)
        // Folds from the left, so three names A, B, C give two_items(two_items(A, B), C).
        return ids.map { names[it] }.reduce { first, second -> text(R.string.two_items, first, second) }
    }

    /**
     * Formats an ISO date as a locale-ordered day and month.
     */
    private fun shortDate(date: String): String =
        LocalDate.parse(date)
            .format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM")))

    /**
     * Maps a cell to its UI bubble. The "row:column" string, such as "3:5", identifies the bubble
     * across animation frames.
     */
    private fun visual(entry: CellBubble): UiBubble {
        val kind = when (entry.bubble) {
            is Bubble.Color -> UiBubbleKind.COLOR
            Bubble.Rock -> UiBubbleKind.ROCK
            Bubble.Star -> UiBubbleKind.STAR
        }
        // Color ids index UiBubbleColor.entries directly.
        val color = (entry.bubble as? Bubble.Color)?.let { UiBubbleColor.entries[it.id] }
        return UiBubble(
            entry.cell.row, entry.cell.column, kind, color,
            "${entry.cell.row}:${entry.cell.column}",
        )
    }

    /**
     * Row and column -1 mark a bubble that is not on the board, used for the current and next
     * shooters.
     */
    private fun colorBubble(color: Int): UiBubble =
        UiBubble(-1, -1, UiBubbleKind.COLOR, UiBubbleColor.entries[color])

    private fun point(v: Vec2): UiPoint = UiPoint(v.x.toFloat(), v.y.toFloat())

    /**
     * Only the audio is released. Saves queued on persistScope keep running.
     */
    override fun onCleared() {
        audio.release()
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    private fun safeAdd(a: Long, b: Long): Long =
        if (Long.MAX_VALUE - a < b) Long.MAX_VALUE else a + b

    /**
     * Available only when the catalog's build stage is not "full".
     */
    override fun onToggleAllLevels() {
        if (catalog?.buildStage != "full") perform { toggleAllLevels() }
    }

    /**
     * Shared by every instance of this view model, so queued saves and their failure state survive
     * it being recreated.
     */
    companion object {
        private const val LOADING_DELAY_MS = 300L
        private const val NOTICE_MS = 3500L

        /**
         * SupervisorJob keeps one failed save from cancelling the others. Main.immediate keeps
         * field updates on the main thread.
         */
        private val persistScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        private val pendingSaves = PendingSaves<Profile>()

        private val achievementTexts: Map<String, Pair<Int, Int>> = mapOf(
            "first_win" to (R.string.achievement_first_win_title to R.string.achievement_first_win_text),
            "first_ricochet" to (R.string.achievement_first_ricochet_title to R.string.achievement_first_ricochet_text),
            "drop_10" to (R.string.achievement_drop_10_title to R.string.achievement_drop_10_text),
            "first_orbit" to (R.string.achievement_first_orbit_title to R.string.achievement_first_orbit_text),
            "levels_100" to (R.string.achievement_levels_100_title to R.string.achievement_levels_100_text),
        )

        /**
         * Screens on which a failure or backgrounding pauses the game.
         */
        private val gameScreens = setOf(UiScreen.GAME, UiScreen.FREE_GAME, UiScreen.WON, UiScreen.LOST)
    }

    /**
     * Identifies the turn a record belongs to by sessionId and turnId, with the best score from
     * before the game and whether it was beaten.
     */
    internal data class ResultInfo(val sessionId: String, val turnId: Long, val previousBest: Long, val newRecord: Boolean)
}
