package pt.tiago.bubblenight.game

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.data.CampaignProgress
import pt.tiago.bubblenight.data.DifficultyStats
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.KNOWN_ACHIEVEMENTS
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.data.RuntimeLevel
import pt.tiago.bubblenight.ui.UiAchievement
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiConfirmation
import pt.tiago.bubblenight.ui.UiDifficulty
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiLevelNode
import pt.tiago.bubblenight.ui.UiModel
import pt.tiago.bubblenight.ui.UiOrbit
import pt.tiago.bubblenight.ui.UiPreparation
import pt.tiago.bubblenight.ui.UiScreen
import pt.tiago.bubblenight.ui.UiSetting
import pt.tiago.bubblenight.ui.UiSettingValue
import pt.tiago.bubblenight.ui.UiZenLevel

class GameViewModel(application: Application) : AndroidViewModel(application), UiCallbacks {
    /**
     * The profile must be assigned before render runs, or the lateinit access throws.
     */
    lateinit var profile: Profile
        private set
    var catalog: RuntimeCatalog? = null
        private set
    var screen: UiScreen = UiScreen.START
    var selectedOrbit: Int = 0
    var selectedId: String? = null
    private var prepared: LevelDefinition? = null
    var game: GameState? = null
    var endless: EndlessRunSnapshot? = null
    private var freeChoice: UiFreeMode = UiFreeMode()
    private var loaded = false
    private var busy = false
    private var foreground = false
    private var pauseRequested = false
    private var confirmation: UiConfirmation? = null
    private var error: String? = null
    private var loadingLabel: String? = null
    internal var animationEvents: List<UiAnimationEvent> = emptyList()
    private val mutableUi = MutableStateFlow(UiModel())

    /** Rebuilds the whole UI model from the profile, the catalog and the running session. */
    private fun render() {
        // The catalog is read once into a local so the whole render sees one consistent value.
        val currentCatalog = catalog
        val levels = currentCatalog?.levels.orEmpty()
        // Today's date is read once, so all daily fields in one render refer to the same day even
        // across midnight.
        val today = LocalDate.now()
        val settings = profile.settings
        val difficulty = difficulty()
        val progress = profile.progressByDifficulty[difficulty] ?: CampaignProgress()
        val difficultyStats = profile.statsByDifficulty[difficulty] ?: DifficultyStats()
        val currentGame = game
        // The current node is the first level not yet completed at this difficulty; once every
        // level is completed it falls back to the last one, and an empty catalog leaves it null.
        val current = levels.firstOrNull { !completed(it, difficulty) } ?: levels.lastOrNull()
        // A saved campaign session wins over the computed current level, matched by base id. If
        // there is no session, or its base id is missing from the catalog, the current level is
        // used instead.
        val campaignLevel = profile.campaignSession?.level?.baseId?.let { baseId ->
            levels.firstOrNull { it.id == baseId }
        } ?: current
        // On the start screen the orbit follows the campaign level, defaulting to 1 when there is
        // none. Every other screen shows the orbit the player picked.
        val orbitNumber = if (screen == UiScreen.START) campaignLevel?.let { orbitNumber(it) } ?: 1 else selectedOrbit
        val activeOrbit = levels.filter { orbitNumber(it) == orbitNumber }
        val selected = levels.firstOrNull { it.id == selectedId }
        // A result exists only once the game has left READY, so a running game never shows one.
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
                            levelId = level.id,
                            ordinal = level.ordinal,
                            state = when {
                                // Branch order matters. A completed level stays COMPLETED even
                                // when it is also the current fallback (all levels done), and
                                // CURRENT is checked before the unlock test.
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
                    title = text(R.string.label_level, selected?.ordinal ?: 1),
                    subtitle = selected?.let { levelTitle(it.ordinal) } ?: "",
                    objective = objectiveText(level.objective),
                    tips = levelTips(level)
                        .filterKeys { it !in profile.seenTips }.values.toList(),
                    difficulty = UiDifficulty.valueOf(difficulty.name),
                    maxShots = level.maxShots,
                    threeStarMax = level.threeStarMaxShots,
                    twoStarMax = level.twoStarMaxShots,
                    bestStars = progress.bestByVariantId[level.variantId]?.stars ?: 0,
                    bestScore = progress.bestByVariantId[level.variantId]?.bestScore ?: 0L,
                    introduction = introduction(selected?.ordinal ?: 1)
                )
            },
            game = currentGame?.let { uiGame(it, levels) },
            result = result,
            statistics = statisticsFor(difficulty, levels.size),
            statisticsByDifficulty = Difficulty.entries.associate {
                // UiDifficulty.valueOf throws IllegalArgumentException unless every Difficulty
                // name also exists in UiDifficulty.
                UiDifficulty.valueOf(it.name) to statisticsFor(it, levels.size)
            },
            achievements = KNOWN_ACHIEVEMENTS.map { id ->
                val labels = achievementTexts.getValue(id)
                // getValue throws if any id in KNOWN_ACHIEVEMENTS has no text pair.
                UiAchievement(text(labels.first), text(labels.second), id in profile.achievements)
            },
            showContinue = catalog?.buildStage != "full",
            selectedOrbit = selectedOrbit,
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
            runStatus = "${text(R.string.label_level, campaignLevel?.ordinal ?: 1)}" + (profile.campaignSession?.let { baseSession ->
                " · ${text(UiDifficulty.valueOf(baseSession.difficulty.name).label)}"
            } ?: ""),
            selectedOrbitName = orbitName(orbitNumber),
            freeMode = freeChoice,
            endlessScore = if (currentGame?.mode == GameMode.ENDLESS && currentGame.outcome == Outcome.READY) {
                // While an endless game is still READY, the shown score is the banked snapshot
                // score plus the live game score, combined with safeAdd rather than plain
                // addition. After the game ends, only the snapshot score is shown.
                safeAdd(endless?.score ?: 0L, currentGame.score)
            } else endless?.score ?: 0L,
            endlessBest = difficultyStats.endlessBestScore,
            versionLabel = "0.14.3 (27)",
            debugOverlay = false,
            developerMenu = false,
            endlessBestByDifficulty = Difficulty.entries.associate { baseDifficulty ->
                UiDifficulty.valueOf(baseDifficulty.name) to (profile.statsByDifficulty[baseDifficulty]?.endlessBestScore ?: 0L)
            },
            symbolsEnabled = settings.symbols,
            preciseAim = settings.preciseAim,
            reducedMotion = settings.reducedMotion,
            canSwitchDifficulty = profile.progressByDifficulty.values.all { it.completedVariantIds.isEmpty() } &&
                profile.campaignSession == null,
            hasCampaignSession = profile.campaignSession != null,
            hasFreeSession = profile.freeSession != null,
            frontendReady = !loaded && !busy,
            persistenceError = pendingSaves.failed,
            startupStatus = loadingLabel ?: if (!loaded && busy) text(R.string.loading_constellations) else null,
            criticalError = error,
            confirmation = confirmation,
            dailyDate = today.toString(),
            dailyBestByDifficulty = Difficulty.entries.associate { baseDifficulty ->
                UiDifficulty.valueOf(baseDifficulty.name) to (profile.dailyResults[DailyChallenge.resultKey(today.toString(), baseDifficulty)]?.stars ?: 0)
            },
            dailyBestScoreByDifficulty = Difficulty.entries.associate { baseDifficulty ->
                UiDifficulty.valueOf(baseDifficulty.name) to (profile.dailyResults[DailyChallenge.resultKey(today.toString(), baseDifficulty)]?.score ?: 0L)
            },
            dailyCompleted = profile.dailySession?.let { session ->
                session.date == today.toString() && session.state.difficulty == difficulty &&
                    session.state.outcome == Outcome.READY
            } == true,
            dailyOrdinal = if (levels.isEmpty()) 1 else levels.first { it.id == DailyChallenge.levelId(today, difficulty, levels) }.ordinal,
            zenLevels = activeOrbit.map { level ->
                UiZenLevel(level.id, level.ordinal, levelTitle(level.ordinal), level.id in profile.zenFavorites)
            }
        )
    }

    /**
     * Input is accepted only in the foreground on a game screen, with no queued animations, no
     * open confirmation, no pause request and no failed save. Any one of these blocks play.
     */
    private fun canPlay(): Boolean =
        !busy && foreground && !pauseRequested &&
            screen in setOf(UiScreen.GAME, UiScreen.FREE_GAME) &&
        animationEvents.isEmpty() && game?.outcome == Outcome.READY && confirmation == null && !pendingSaves.failed

    /**
     * The active difficulty always comes from the last one stored in settings.
     */
    private fun difficulty(): Difficulty = profile.settings.lastDifficulty
    /**
     * Locale.ROOT keeps the lowercase form independent of the device language, so stored keys
     * match everywhere. For example, id "a" with an entry named X gives "a-x".
     */
    private fun variantId(id: String, difficulty: Difficulty): String = "$id-${difficulty.name.lowercase(Locale.ROOT)}"
    /**
     * Completion is tracked per difficulty. A difficulty with no progress entry counts as having
     * nothing completed.
     */
    private fun completed(level: RuntimeLevel, difficulty: Difficulty): Boolean =
        variantId(level.id, difficulty) in (profile.progressByDifficulty[difficulty]?.completedVariantIds ?: emptySet())

    /**
     * Companion state is shared by every instance of this view model. Reading either property
     * before it is assigned throws UninitializedPropertyAccessException.
     */
    private companion object {
        private lateinit var pendingSaves: PendingSaves<Profile>
        private lateinit var achievementTexts: Map<String, Pair<Int, Int>>
    }
}
