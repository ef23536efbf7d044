package pt.tiago.bubblenight.game

import android.app.Application
import android.content.res.Resources
import android.text.format.DateFormat
import androidx.lifecycle.AndroidViewModel
import java.time.LocalDate
import java.time.format.DateTimeFormatter
import java.util.Locale
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.CellBubble
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.Objective
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.Vec2
import pt.tiago.bubblenight.data.CampaignProgress
import pt.tiago.bubblenight.data.DifficultyStats
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.RuntimeCatalog
import pt.tiago.bubblenight.data.RuntimeLevel
import pt.tiago.bubblenight.ui.UiBubble
import pt.tiago.bubblenight.ui.UiBubbleColor
import pt.tiago.bubblenight.ui.UiBubbleKind
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiPoint
import pt.tiago.bubblenight.ui.UiScreen
import pt.tiago.bubblenight.ui.UiStatistics
import pt.tiago.bubblenight.ui.UiTip

class GameViewModel(application: Application) : AndroidViewModel(application), UiCallbacks {
    private var catalog: RuntimeCatalog? = null
    private val audio = AudioController(application)
    private lateinit var profile: Profile

    /**
     * Level 1 is always open. Any other level opens once it or the entry just before it in
     * catalog.levels is completed at that difficulty. For ordinal 5 that is levels[3].
     */
    private fun unlocked(level: RuntimeLevel, difficulty: Difficulty): Boolean =
        level.ordinal == 1 || completed(level, difficulty) ||
            catalog!!.levels.getOrNull(level.ordinal - 2)?.let { completed(it, difficulty) } == true
    /**
     * This is the first level not yet completed at the current difficulty. Once all are completed
     * it stays on the last level.
     */
    internal fun nextCampaignLevel(): RuntimeLevel =
        catalog!!.levels.firstOrNull { !completed(it, difficulty()) } ?: catalog!!.levels.last()

    private fun introduction(ordinal: Int): String = when (ordinal) {
        1 -> text(if (profile.settings.preciseAim) R.string.instruction_aim_precise else R.string.instruction_aim_drag)
        2, 3 -> text(R.string.instruction_match)
        4, 5 -> text(R.string.instruction_drop)
        else -> ""
    }
    private fun statisticsFor(difficulty: Difficulty, totalLevels: Int): UiStatistics {
        // A difficulty with no saved entry reads as empty progress and zero stats.
        val progress = profile.progressByDifficulty[difficulty] ?: CampaignProgress()
        val statistics = profile.statsByDifficulty[difficulty] ?: DifficultyStats()
        return UiStatistics(
            completedLevels = progress.completedVariantIds.size.toLong(),
            totalLevels = totalLevels.toLong(),
            campaignWins = statistics.campaignWins,
            bubblesCleared = statistics.bubblesCleared,
            stars = progress.bestByVariantId.values.sumOf { it.stars.toLong() },
            endlessBestScore = statistics.endlessBestScore,
            campaignLosses = statistics.campaignLosses,
            campaignShots = statistics.campaignShots,
            campaignScore = statistics.campaignScore,
            endlessWaves = statistics.endlessWaves,
        )
    }
    private fun levelTips(level: LevelDefinition): Map<String, UiTip> = buildMap {
        if (level.board.cells.any { it.bubble == Bubble.Rock }) put("rock", UiTip(
            text(R.string.tip_rock_title), text(R.string.tip_rock_text), UiBubbleKind.ROCK,
        ))
        if (level.board.cells.any { it.bubble == Bubble.Star }) put("star", UiTip(
            text(R.string.tip_star_title), text(R.string.tip_star_text), UiBubbleKind.STAR,
        ))
        (level.objective as? Objective.ClearColorSet)?.let {
            put("color_set", UiTip(
                text(R.string.tip_color_set_title),
                text(R.string.tip_color_set_text, colorList(it.colorIds)),
            ))
        }
    }

    /**
     * Each orbit holds 50 levels. Ordinals 1 to 50 give 1, and 51 gives 2.
     */
    internal fun orbitNumber(level: RuntimeLevel): Int =
        ((level.ordinal - 1) / 50) + 1
    private fun outcomeScreen(state: GameState): UiScreen = when (state.outcome) {
        Outcome.READY -> gameScreen(state)
        Outcome.WON -> UiScreen.WON
        Outcome.LOST -> UiScreen.LOST
    }
    private fun gameScreen(state: GameState): UiScreen =
        if (state.mode == GameMode.CAMPAIGN) UiScreen.GAME else UiScreen.FREE_GAME

    private fun objectiveText(objective: Objective): String = when (objective) {
        Objective.ClearColors -> text(R.string.objective_clear_all)
        Objective.RescueStars -> text(R.string.objective_rescue_stars)
        is Objective.ClearColorSet -> text(R.string.objective_clear_set, colorList(objective.colorIds))
    }

    private val resources: Resources
        get() = getApplication<Application>().resources

    internal fun text(id: Int, vararg args: Any): String = resources.getString(id, *args)

    /**
     * count is passed twice, once to pick the plural form and once as the format argument.
     */
    private fun plural(id: Int, count: Int): String = resources.getQuantityString(id, count, count)

    /**
     * Orbit numbers beyond the array get the fallback name.
     */
    private fun orbitName(number: Int): String =
        resources.getStringArray(R.array.orbit_names).getOrElse(number - 1) { text(R.string.orbit_name_fallback) }

    private fun levelTitle(ordinal: Int): String {
        // Titles come from the array while it has entries, and are generated after that. Ordinal
        // 73 gives index 72, which is orbit 2, level 23.
        val index = ordinal - 1
        return resources.getStringArray(R.array.orbit_one_level_titles).getOrNull(index)
            ?: text(R.string.level_title_generic, index / 50 + 1, index % 50 + 1)
    }

    // Joins the color names pairwise with the localized "two items" pattern.
    private fun colorList(ids: List<Int>): String {
        val names = resources.getStringArray(R.array.color_names)
        // ids must not be empty, because reduce has no start value. Folding is from the left, so
        // [a, b, c] becomes two_items(two_items(a, b), c).
        return ids.map { names[it] }.reduce { first, second -> text(R.string.two_items, first, second) }
    }

    /**
     * date must be ISO yyyy-MM-dd. Only day and month are shown, in the order the locale uses.
     */
    private fun shortDate(date: String): String =
        LocalDate.parse(date)
            .format(DateTimeFormatter.ofPattern(DateFormat.getBestDateTimePattern(Locale.getDefault(), "ddMM")))

    private fun visual(entry: CellBubble): UiBubble {
        val kind = when (entry.bubble) {
            is Bubble.Color -> UiBubbleKind.COLOR
            Bubble.Rock -> UiBubbleKind.ROCK
            Bubble.Star -> UiBubbleKind.STAR
        }
        // The color id indexes UiBubbleColor.entries directly, so it must be below the entry
        // count.
        val color = (entry.bubble as? Bubble.Color)?.let { UiBubbleColor.entries[it.id] }
        return UiBubble(
            entry.cell.row, entry.cell.column, kind, color,
            "${entry.cell.row}:${entry.cell.column}",
        )
    }

    private fun colorBubble(color: Int): UiBubble =
        UiBubble(-1, -1, UiBubbleKind.COLOR, UiBubbleColor.entries[color])

    private fun point(v: Vec2): UiPoint = UiPoint(v.x.toFloat(), v.y.toFloat())

    /**
     * Audio is released when the ViewModel is cleared.
     */
    override fun onCleared() {
        audio.release()
    }

    // Saturates at Long.MAX_VALUE instead of overflowing.
    private fun safeAdd(a: Long, b: Long): Long =
        if (Long.MAX_VALUE - a < b) Long.MAX_VALUE else a + b

    override fun onToggleAllLevels() = Unit

    companion object

    private data class ResultInfo(val sessionId: String, val turnId: Long, val previousBest: Long, val newRecord: Boolean)
}
