package pt.tiago.bubblenight.core

import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import pt.tiago.bubblenight.core.model.Board
import pt.tiago.bubblenight.core.model.Bubble
import pt.tiago.bubblenight.core.model.Cell
import pt.tiago.bubblenight.core.model.CellBubble
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.LevelDefinition
import pt.tiago.bubblenight.core.model.Objective
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.model.ScoreBreakdown
import pt.tiago.bubblenight.core.model.ShotRejection
import pt.tiago.bubblenight.core.model.TurnEvent
import pt.tiago.bubblenight.core.rules.GameEngine

/**
 * Level 1 on MEDIUM: two colour-0 bubbles hang from the ceiling with a rock below them, so the
 * straight shot (angle 0) lands at (2, 4), pops the three, drops the rock and wins.
 */
internal val testLevel = LevelDefinition(
    baseId = "level-0001",
    variantId = "level-0001-medium",
    revision = 1,
    semanticHash = "5e".repeat(32),
    seedHex = "0123456789abcdef",
    board = Board.of(listOf(CellBubble(Cell(0, 4), Bubble.Color(0)), CellBubble(Cell(1, 3), Bubble.Color(0)), CellBubble(Cell(2, 3), Bubble.Rock))),
    objective = Objective.ClearColors,
    maxShots = 10,
    twoStarMaxShots = 8,
    threeStarMaxShots = 5,
)

internal fun newGame(mode: GameMode = GameMode.CAMPAIGN): GameState =
    GameEngine.start(testLevel, Difficulty.MEDIUM, mode, UUID.randomUUID().toString())

/** Angles tried by the tests' players, in the engine's thousandths of a degree. */
internal val testAngles = -75_000..75_000 step 500

/** The accepted angle that wins, else the one leaving fewest bubbles; with [lose], the most without a win. */
internal fun bestAngle(state: GameState, lose: Boolean = false): Int =
    testAngles.map { it to GameEngine.shoot(state, it) }
        .filter { (_, shot) -> shot.accepted && !(lose && shot.state.outcome == Outcome.WON) }
        .maxBy { (_, shot) ->
            val left = shot.state.board.cells.size
            if (lose) left else if (shot.state.outcome == Outcome.WON) Int.MAX_VALUE else -left
        }.first

class GameEngineTest {
    @Test
    fun shotWithNoLegalSlotIsRejected() {
        // Straight up, the shot meets two bubbles of the lowest row, and no empty cell lies within
        // reach of the contact point.
        val state = newGame().copy(board = Board.of(listOf(CellBubble(Cell(13, 3), Bubble.Color(0)), CellBubble(Cell(13, 4), Bubble.Color(0)))))
        val result = GameEngine.shoot(state, 0)
        assertFalse(result.accepted)
        assertEquals(ShotRejection.NO_LEGAL_SLOT, result.rejection)
        assertEquals(state, result.state)
    }

    @Test
    fun matchDropAndWinAreScored() {
        val result = GameEngine.shoot(newGame(), 0)
        // MEDIUM scores 150 %: 3 popped x 10 -> 45, one rock dropped x 10 -> 15, and 9 unused
        // shots x 50 -> 675.
        val matched = listOf(Cell(0, 4), Cell(1, 3), Cell(2, 4))
        assertEquals(
            listOf(TurnEvent.Placed(Cell(2, 4), 0), TurnEvent.Matched(matched), TurnEvent.Dropped(listOf(Cell(2, 3)), 1, 0), TurnEvent.Scored(60, 1), TurnEvent.Scored(675, 1, 675), TurnEvent.Won),
            result.events,
        )
        assertEquals(ScoreBreakdown(popped = 45, dropped = 15, unusedShots = 675), result.state.breakdown)
        assertEquals(735L, result.state.score)
        assertEquals(Outcome.WON, result.state.outcome)
        assertEquals(3, GameEngine.stars(result.state))
    }
}
