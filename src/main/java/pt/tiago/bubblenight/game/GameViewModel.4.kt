package pt.tiago.bubblenight.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.security.SecureRandom
import java.util.UUID
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.CatalogRepository
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.FreeSession
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiScreen

class GameViewModel(application: Application) : AndroidViewModel(application), UiCallbacks {
    companion object

    private lateinit var repository: ProfileRepository
    private lateinit var catalogRepository: CatalogRepository
    private lateinit var audio: AudioController

    private var busy = false
    private var loaded = false
    private var resultInfo: ResultInfo? = null

    private var aimHint: String? = null
    private var angle = 0
    private var catalog: RuntimeCatalog? = null
    private var endless: EndlessRunSnapshot? = null
    private var game: GameState? = null
    private var pauseRequested = false
    private var preview: ShotPreview? = null
    private var tutorialStep: Int? = null
    private lateinit var profile: Profile
    private lateinit var screen: UiScreen
    private var animationEvents: List<UiAnimationEvent> = emptyList()
    private var foreground = false

    fun resumeFree() {
        // Ignored until the profile has loaded and while another operation is still running.
        if (!loaded || busy) return
        perform(text(R.string.loading_resuming_game)) {
            when (val saved = profile.freeSession) {
                is FreeSession.Zen -> restoreNow(saved.state)
                is FreeSession.Endless -> saved.run.currentGame?.let { restoreNow(it) }
                null -> screen = UiScreen.FREE_MODE_SELECT
            }
        }
    }

    private fun newFree(mode: UiFreeMode) {
        if (mode == UiFreeMode.ZEN) {
            catalog?.levels?.let { levels ->
                val seed = SecureRandom().nextInt(levels.size)
                startGame(levels[seed].id, difficulty(), GameMode.ZEN)
            }
            return
        }
        perform(text(R.string.loading_first_wave)) {
            // 16-digit hex seed for the endless deck
            val seed = java.lang.Long.toUnsignedString(SecureRandom().nextLong(), 16).padStart(16, '0')
            val selection = EndlessDeck.choose(catalog!!.levels, seed, difficulty(), 0L)
            // Everything after the last '-' of the variant id is dropped to get the level id
            // passed to the repository, so "a-b-2" loads "a-b".
            val level = catalogRepository.definition(selection.variantId.substringBeforeLast('-'), difficulty())
            val state = GameEngine.start(level, difficulty(), GameMode.ENDLESS, UUID.randomUUID().toString())
            val saved = EndlessRunSnapshot(UUID.randomUUID().toString(), seed, difficulty(), selection.orderedVariantIds, 0L, 0L, state)
            profile = repository.saveEndlessRun(saved)
            endless = saved
            game = state
            tutorialStep = null
            angle = 0
            animationEvents = emptyList()
            aimHint = null
            resultInfo = null
            // A run started while in the background opens paused, with audio off until the app is
            // back in front.
            pauseRequested = !foreground
            preview = GameEngine.preview(state, 0)
            screen = if (foreground) UiScreen.FREE_GAME else UiScreen.PAUSED
            audio.setActive(foreground)
        }
    }

    override fun onNextLevel() {
        val current = game ?: return
        if (current.mode == GameMode.DAILY) return onOpenDaily()
        if (current.mode == GameMode.CAMPAIGN) {
            // If the level is not found, index is -1, so play goes to the first level. After the
            // last level the map opens instead.
            val index = catalog!!.levels.indexOfFirst { it.id == current.level.baseId }
            catalog!!.levels.getOrNull(index + 1)?.let {
                startGame(it.id, current.difficulty, GameMode.CAMPAIGN)
            } ?: onOpenMap()
            return
        }
        if (current.mode == GameMode.ZEN) {
            val index = catalog!!.levels.indexOfFirst { it.id == current.level.baseId }
            // mod wraps Zen around: the last level leads back to the first, as does a level not
            // found in the catalog.
            val next = (index + 1).mod(catalog!!.levels.size)
            startGame(catalog!!.levels[next].id, current.difficulty, GameMode.ZEN)
            return
        }
        // A lost or unfinished endless run is not continued; a new run with a fresh seed starts.
        if (current.outcome != Outcome.WON) return newFree(UiFreeMode.INFINITE)
        endless?.let { run ->
            perform(text(R.string.loading_next_wave)) {
                // Next wave follows the run's variant order, wrapping around
                val ids = run.orderedVariantIds
                // A variant not found in the order gives -1, so the run goes to its first variant.
                val index = ids.indexOfFirst { it == game?.level?.variantId }
                val nextId = ids[(index + 1) % ids.size]
                val level = catalogRepository.definition(nextId.substringBeforeLast('-'), run.difficulty)
                val state = GameEngine.start(level, run.difficulty, GameMode.ENDLESS, UUID.randomUUID().toString())
                // Seed, score and variant order carry over; only the game state is replaced.
                val saved = run.copy(state = state)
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
    }

    override fun onRestart() {
        val current = game ?: return
        val restart = {
            when {
                current.mode == GameMode.ENDLESS -> newFree(UiFreeMode.INFINITE)
                current.mode == GameMode.DAILY -> startDaily(profile.dailySession!!.date, current.difficulty)
                else -> startGame(current.level.baseId, current.difficulty, current.mode)
            }
        }
        // Ask for confirmation only when shots were taken and the level is still in play.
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

    override fun onAimChanged(angleMilliDegrees: Int) {
        val current = game ?: return
        if (!canPlay()) return
        // Aim is limited to ±75,000 milli-degrees, i.e. ±75°.
        val clamped = angleMilliDegrees.coerceIn(-75_000, 75_000)
        // A shown hint forces a fresh preview even at the same angle, so the hint gets cleared.
        if (clamped == angle && preview != null && aimHint == null) return
        angle = clamped
        aimHint = null
        preview = GameEngine.preview(current, angle)
        renderAim(current)
    }

    override fun onPreciseAdjust(deltaMilliDegrees: Int) {
        onAimChanged(angle + deltaMilliDegrees)
    }

    override fun onSwap() {
        val current = game ?: return
        if (!canPlay()) return
        val swapped = GameEngine.swap(current)
        game = swapped
        // Tutorial swaps move to step 2 and are never saved.
        if (tutorialStep != null) {
            tutorialStep = 2
            render()
            return
        }
        if (swapped.mode == GameMode.ENDLESS) endless = endless?.copy(state = swapped)
        render()
        persist { repository.saveSession(swapped) }
    }

    override fun onShoot(angleMilliDegrees: Int) {
        val current = game ?: return
        if (!canPlay()) return
        // In the tutorial a shot does not fire; it only moves step 0 on to step 1.
        if (tutorialStep != null) {
            if (tutorialStep == 0) tutorialStep = 1
            render()
            return
        }
        val shot = GameEngine.shoot(current, angleMilliDegrees.coerceIn(-75_000, 75_000))
        // A rejected shot keeps the state and shows the no-room hint at the clamped angle.
        if (!shot.accepted) {
            angle = angleMilliDegrees.coerceIn(-75_000, 75_000)
            preview = GameEngine.preview(current, angle)
            aimHint = text(R.string.aim_no_room)
            renderAim(current)
            return
        }
        aimHint = null
        // The level score is added to the run total only once the shot ends the level; mid-level
        // shots keep the total.
        val nextRun = endless?.copy(score = if (shot.state.outcome == Outcome.READY) endless!!.score else safeAdd(endless!!.score, shot.state.score), state = shot.state)
        if (shot.state.outcome != Outcome.READY) {
            // Computed before anything is saved, so the best comes from the profile as it was
            // before this result.
            resultInfo = resultInfoFor(shot.state, nextRun)
        }
        game = shot.state
        endless = nextRun
        angle = angleMilliDegrees
        // Animations play only in the foreground and when no pause is pending; otherwise the
        // result screen or pause shows directly.
        animationEvents = if (foreground && !pauseRequested) animations(current, shot) else emptyList()
        preview = if (shot.state.outcome == Outcome.READY) GameEngine.preview(shot.state, angle) else null
        if (!foreground || pauseRequested) {
            screen = UiScreen.PAUSED
        } else if (animationEvents.isEmpty()) {
            screen = outcomeScreen(shot.state)
        } else {
            screen = gameScreen(shot.state)
            cueFor(animationEvents.first())
        }
        render()
        persist {
            // A finished endless level stores the outcome with the run's seed and order; every
            // other shot saves the session.
            if (nextRun != null && shot.state.outcome != Outcome.READY) {
                repository.saveEndlessOutcome(current, shot.state, nextRun.seedText, nextRun.difficulty, nextRun.orderedVariantIds)
            } else {
                repository.saveSession(shot.state)
            }
        }
    }

    private fun resultInfoFor(state: GameState, run: EndlessRunSnapshot?): ResultInfo {
        val key = state.level.variantId
        return when (state.mode) {
            GameMode.CAMPAIGN -> {
                val best = profile.progressByDifficulty[state.difficulty]
                    ?.bestByVariantId?.get(key)?.bestScore ?: 0L
                // A campaign record needs an earlier best above zero, so a first clear is never
                // flagged as a new best.
                ResultInfo(state.sessionId, state.turnId, best, state.outcome == Outcome.WON && best > 0 && state.score > best)
            }
            GameMode.ENDLESS -> {
                val best = profile.statsByDifficulty[state.difficulty]?.endlessBestScore ?: 0L
                ResultInfo(state.sessionId, state.turnId, best, (run?.score ?: 0L) > best)
            }
            GameMode.ZEN -> ResultInfo(state.sessionId, state.turnId, 0L, false)
            GameMode.DAILY -> {
                val date = profile.dailySession?.date
                val best = date?.let { profile.dailyResults[DailyChallenge.resultKey(it, state.difficulty)]?.score } ?: 0L
                ResultInfo(state.sessionId, state.turnId, best, state.outcome == Outcome.WON && state.score > best)
            }
        }
    }

}
