package pt.tiago.bubblenight.game

import android.app.Application
import android.os.Handler
import android.os.Looper
import androidx.lifecycle.AndroidViewModel
import kotlin.math.hypot
import kotlinx.coroutines.flow.MutableStateFlow
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.geometry.HexGrid
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.CellBubble
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.ShotPreview
import pt.tiago.bubblenight.core.model.TurnEvent
import pt.tiago.bubblenight.core.model.TurnResult
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.ui.UiAnimationEvent
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiEventKind
import pt.tiago.bubblenight.ui.UiModel
import pt.tiago.bubblenight.ui.UiPreview

class GameViewModel(
    application: Application,
    val repository: GameRepository,
    val scoreRepository: ScoreRepository,
    val audio: AudioController,
) : AndroidViewModel(application), UiCallbacks {

    private lateinit var profile: Profile
    private lateinit var scores: List<ScoreEntry>
    private lateinit var mode: GameMode
    private lateinit var session: GameSession
    private lateinit var engine: ShotEngine
    private val mutableUi = MutableStateFlow(UiModel())
    private var eventId = 0L
    private var angle = 0
    private var preview: ShotPreview? = null
    private var primed: Beam? = null
    private var turnStarted = 0L
    private var quote = ""
    private var aimHint = ""
    private var rewardNotice = ""
    private var hint: Hint? = null
    private var hintAt = 0L
    private val mainHandler = Handler(Looper.getMainLooper())
    private var hintRunnable: Runnable? = null

    /**
     * Rebuilds the turn step by step. The board starts as it was before the shot plus the placed
     * bubble, and each match or drop removes cells from that running board. That way every
     * animation's before and after match what the previous one left. Throws if the result has no
     * Placed event or no preview.
     */
    private fun animations(before: GameState, result: TurnResult): List<UiAnimationEvent> {
        val out = mutableListOf<UiAnimationEvent>()
        var board = before.board.with(
            result.events.filterIsInstance<TurnEvent.Placed>().first().cell,
            Bubble.Color(result.events.filterIsInstance<TurnEvent.Placed>().first().colorId)
        )
        val preview = result.preview!!
        // Path is the first segment's start followed by every segment end. Segments must not be
        // empty.
        val points = listOf(preview.segments.first().from) + preview.segments.map { it.to }
        // Total polyline length, summed segment by segment.
        val length = points.zipWithNext().sumOf { (a, b) -> hypot(b.x - a.x, b.y - a.y) }
        val placed = result.events.filterIsInstance<TurnEvent.Placed>().first()
        out += UiAnimationEvent(
            ++eventId, UiEventKind.SHOT,
            launch = visual(CellBubble(placed.cell, Bubble.Color(placed.colorId))),
            path = points.map(::point),
            beforeOverrides = before.board.cells.map(::visual),
            afterOverrides = board.cells.map(::visual),
            durationMillis = ((length / 45.0) * 1000.0).toInt().coerceIn(100, 1500)
        )
        for (event in result.events) {
            when (event) {
                is TurnEvent.Matched -> {
                    // Removal is taken from the running board, not from the pre-shot board, so
                    // chained matches stay consistent.
                    val next = Board.of(board.cells.filterNot { it.cell in event.cells })
                    out += UiAnimationEvent(
                        ++eventId, UiEventKind.MATCH,
                        beforeOverrides = board.cells.map(::visual),
                        afterOverrides = next.cells.map(::visual),
                        removedBubbles = board.cells.filter { it.cell in event.cells }.map(::visual),
                        durationMillis = 140
                    )
                    board = next
                }
                is TurnEvent.Dropped -> {
                    val next = Board.of(board.cells.filterNot { it.cell in event.cells })
                    out += UiAnimationEvent(
                        ++eventId, UiEventKind.DROP,
                        beforeOverrides = board.cells.map(::visual),
                        afterOverrides = next.cells.map(::visual),
                        removedBubbles = board.cells.filter { it.cell in event.cells }.map(::visual),
                        durationMillis = 320
                    )
                    board = next
                }
                TurnEvent.Won -> out += UiAnimationEvent(
                    ++eventId, UiEventKind.VICTORY,
                    beforeOverrides = board.cells.map(::visual),
                    afterOverrides = board.cells.map(::visual),
                    durationMillis = 220
                )
                is TurnEvent.Lost -> out += UiAnimationEvent(
                    ++eventId, UiEventKind.DEFEAT,
                    beforeOverrides = board.cells.map(::visual),
                    afterOverrides = board.cells.map(::visual),
                    durationMillis = 120
                )
                else -> Unit
            }
        }
        // The regular score is shown on the last clearing animation, the unused-shot bonus on the victory.
        val scored = result.events.filterIsInstance<TurnEvent.Scored>().firstOrNull { it.unusedShotBonus == 0L }
        if (scored != null) {
            // Only the last MATCH or DROP carries the points. It is held for at least 420 ms so
            // the number can be read.
            val index = out.indexOfLast { it.kind == UiEventKind.MATCH || it.kind == UiEventKind.DROP }
            if (index >= 0) {
                out[index] = out[index].copy(
                    durationMillis = maxOf(out[index].durationMillis, 420),
                    points = scored.points,
                    multiplier = scored.multiplier
                )
            }
        }
        val victory = result.events.filterIsInstance<TurnEvent.Scored>().firstOrNull { it.unusedShotBonus > 0L }
        if (victory != null) {
            // Has no effect if the events hold no Won, since no VICTORY entry then exists.
            val index = out.indexOfLast { it.kind == UiEventKind.VICTORY }
            if (index >= 0) out[index] = out[index].copy(durationMillis = 650, points = victory.points)
        }
        return out
    }

    private fun cueFor(event: UiAnimationEvent) {
        // This `when` is exhaustive over UiEventKind, so a new kind will not compile until it is
        // given a cue.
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

    private fun renderAim(state: GameState) {
        val current = mutableUi.value
        // Without a game model there is nothing to patch, so this falls back to a full render.
        val game = current.game ?: return render()
        mutableUi.value = current.copy(
            game = game.copy(preview = uiPreview(state), canPlay = canPlay())
        )
    }

    private fun uiPreview(state: GameState): UiPreview {
        val raw = preview ?: return UiPreview(angle, aimHint = aimHint)
        // The full guide setting or EASY difficulty gives the full guide, MEDIUM gives the guide
        // up to the first bounce, and anything else gives the short guide.
        val guide = if (profile.settings.fullAimGuide || state.difficulty == Difficulty.EASY) Guide.FULL
        else if (state.difficulty == Difficulty.MEDIUM) Guide.FIRST_BOUNCE else Guide.SHORT
        val legal = raw.target != null && raw.rejection == null
        val drawGuide = legal && when (guide) {
            Guide.FULL -> true
            // FIRST_BOUNCE marks the target only when the path never bounces.
            Guide.FIRST_BOUNCE -> raw.segments.none { it.bounceAfter }
            Guide.SHORT -> false
        }
        // The target marker appears only when the guide is drawn. The text description below needs
        // only a legal shot.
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

}
