package pt.tiago.bubblenight.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.util.UUID
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.CatalogRepository
import pt.tiago.bubblenight.data.DailySession
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiDifficulty
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiScreen

class GameViewModel(
    application: Application,
    private val repository: ProfileRepository,
    private val catalogRepository: CatalogRepository,
    private val audio: AudioController
) : AndroidViewModel(application), UiCallbacks {
    private var catalog: RuntimeCatalog? = null
    private var busy = false
    private var loaded = false
    private var foreground = false
    private var game: GameState? = null
    private var endless: EndlessRunSnapshot? = null
    private var prepared: LevelDefinition? = null
    private var freeChoice: UiFreeMode? = null
    private var resultInfo: ResultInfo? = null
    private var tutorialStep: Int? = null
    private var pauseRequested = false
    private var aimHint: String? = null
    private var preview: ShotPreview? = null
    private lateinit var profile: Profile
    private lateinit var screen: UiScreen
    private lateinit var selectedId: String
    private var selectedOrbit: Int = 0
    private lateinit var animationEvents: List<UiAnimationEvent>
    private var angle = 0

    override fun onDifficultyChanged(difficulty: UiDifficulty) = perform {
        // Difficulty.valueOf needs every UiDifficulty name to match a Difficulty constant, or it
        // throws IllegalArgumentException.
        profile = repository.update { it.copy(settings = it.settings.copy(difficulty = Difficulty.valueOf(difficulty.name))) }
        // The selection is recomputed for the new difficulty below, so a level shown on the
        // preparation screen would be out of date. The player is sent back to the map.
        if (screen == UiScreen.PREPARATION) screen = UiScreen.MAP
        selectedId = nextCampaignLevel().id
    }

    override fun onOrbitChanged(delta: Int) {
        if (!loaded || busy) return
        // Orbits hold 50 levels each, so 120 levels give (119 / 50) + 1 = 3 orbits and a range of
        // 1..3. An empty catalog still gives 1..1, because -1 / 50 truncates to 0.
        selectedOrbit = (selectedOrbit + delta).coerceIn(1, ((catalog!!.levels.size - 1) / 50) + 1)
        render()
    }

    override fun onStartLevel() {
        val level = prepared ?: return
        // The in-memory game counts only if it is a campaign game. Otherwise the stored campaign
        // session is checked.
        val saved = game?.takeIf { it.mode == GameMode.CAMPAIGN } ?: profile.campaignSession
        // Confirmation is asked only when a running campaign has at least one shot fired. An
        // untouched or finished session is replaced silently.
        if (saved != null && saved.outcome == Outcome.READY && saved.shotsUsed > 0) {
            confirm(text(R.string.confirm_start_level_title), text(R.string.confirm_start_level_message), text(R.string.action_start)) {
                startGame(level.baseId, difficulty(), GameMode.CAMPAIGN)
            }
        } else {
            startGame(level.baseId, difficulty(), GameMode.CAMPAIGN)
        }
    }

    private fun startGame(id: String, diff: Difficulty, mode: GameMode) = perform(text(R.string.loading_opening_constellation)) {
        val definition = catalogRepository.definition(id, diff)
        val started = GameEngine.start(definition, diff, mode, UUID.randomUUID().toString())
        // The session is saved before any in-memory field changes, so a save that throws leaves
        // the current game and screen as they were.
        profile = repository.saveSession(started)
        // Only tips not yet in seenTips count as new. They are recorded as seen only for campaign
        // games.
        val introductions = levelTips(definition).keys - profile.seenTips
        if (mode == GameMode.CAMPAIGN && introductions.isNotEmpty()) profile = repository.update { it.copy(seenTips = it.seenTips + introductions) }
        game = started; endless = null; selectedId = id; angle = 0; aimHint = null; resultInfo = null
        // The tutorial only starts on the first campaign level for a player who has not finished any level yet.
        tutorialStep = if (mode == GameMode.CAMPAIGN && id == "level-0001" && !profile.tutorialCompleted && profile.progressByDifficulty.values.all { it.completedVariantIds.isEmpty() }) 0 else null
        // A game started while the app is in the background opens paused.
        pauseRequested = !foreground; freeChoice = if (mode == GameMode.ZEN) UiFreeMode.ZEN else UiFreeMode.INFINITE
        animationEvents = emptyList(); preview = GameEngine.preview(started, angle); screen = if (foreground) gameScreen(started) else UiScreen.PAUSED
        audio.setActive(foreground)
    }

    override fun onOpenFreeGame() { if (!busy && loaded) { screen = UiScreen.FREE_MODE_SELECT; render() } }

    override fun onStartFreeMode(mode: UiFreeMode) {
        if (!loaded || busy) return
        freeChoice = mode
        // Zen picks a board before any free-session check. That check happens in onChooseZenLevel.
        if (mode == UiFreeMode.ZEN) { screen = UiScreen.ZEN_SELECT; render(); return }
        if (profile.freeSession != null) {
            confirm(text(R.string.confirm_new_free_title), text(R.string.confirm_replace_free_message), text(R.string.action_new_game)) { newFree(mode) }
        } else newFree(mode)
    }

    override fun onChooseZenLevel(levelId: String) {
        // Ids not in the catalog are ignored.
        if (!loaded || busy || catalog!!.levels.none { it.id == levelId }) return
        if (profile.freeSession != null) confirm(text(R.string.confirm_start_board_title), text(R.string.confirm_replace_free_message), text(R.string.action_start)) {
            startGame(levelId, difficulty(), GameMode.ZEN)
        } else startGame(levelId, difficulty(), GameMode.ZEN)
    }

    override fun onToggleZenFavorite(levelId: String) = perform {
        require(catalog!!.levels.any { it.id == levelId })
        profile = repository.update { p -> p.copy(zenFavorites = if (levelId in p.zenFavorites) p.zenFavorites - levelId else p.zenFavorites + levelId) }
    }

    override fun onOpenDaily() { if (loaded && !busy) { audio.setActive(false); screen = UiScreen.DAILY; render() } }

    override fun onStartDaily() {
        if (!loaded || busy) return
        val today = LocalDate.now().toString()
        val saved = profile.dailySession
        // A daily resumes only for today's date, the current difficulty and an outcome that is
        // still READY. Any other saved daily is replaced.
        if (saved != null && saved.date == today && saved.state.difficulty == difficulty() && saved.state.outcome == Outcome.READY) {
            perform(text(R.string.loading_resuming_daily)) { restoreNow(profile.dailySession!!.state) }
            return
        }
        // Replacing a daily asks first only if shots were fired and it has not ended, even if it
        // is from an older date.
        if (saved != null && saved.state.outcome == Outcome.READY && saved.state.shotsUsed > 0) {
            confirm(text(R.string.confirm_start_daily_title), text(R.string.confirm_start_daily_message), text(R.string.action_start)) { startDaily(today, difficulty()) }
        } else startDaily(today, difficulty())
    }

    private fun startDaily(date: String, diff: Difficulty) = perform(text(R.string.loading_daily)) {
        val definition = catalogRepository.dailyDefinition(date, diff)
        val state = GameEngine.start(definition, diff, GameMode.DAILY, UUID.randomUUID().toString())
        profile = repository.update { it.copy(dailySession = DailySession(date, state)) }
        endless = null; game = state; selectedId = definition.id; angle = 0; aimHint = null; resultInfo = null; pauseRequested = !foreground
        animationEvents = emptyList(); preview = GameEngine.preview(state, angle); screen = if (foreground) gameScreen(state) else UiScreen.PAUSED
        audio.setActive(foreground)
    }
}
