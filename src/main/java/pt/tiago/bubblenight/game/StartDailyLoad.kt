/*
 * Starts the daily challenge for a date and difficulty. The parsed date picks a level from the
 * catalog, and the engine starts a DAILY game for it. The session is saved before the view
 * switches to that game, which clears any endless run or tutorial.
 */
package pt.tiago.bubblenight.game

import java.time.LocalDate
import java.util.UUID
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.DailySession
import pt.tiago.bubblenight.ui.UiScreen

internal suspend fun GameViewModel.startDailyLoad(
  date: String,
  difficulty: Difficulty,
) {
    // LocalDate.parse needs ISO yyyy-MM-dd text and throws otherwise, but the raw string is what
    // gets saved in the session.
    val parsedDate = LocalDate.parse(date)
    val levelId = DailyChallenge.levelId(parsedDate, difficulty, catalog!!.levels)
    val definition = catalogRepository.definition(levelId, difficulty)
    val state =
        GameEngine.start(
        definition,
        difficulty,
        GameMode.DAILY,
        UUID.randomUUID().toString(),
        )
    profile = repository.saveDailySession(DailySession(date = date, state = state))
    game = state
    endless = null
    tutorialStep = null
    selectedId = levelId
    angle = 0
    aimHint = null
    resultInfo = null
    animationEvents = emptyList()
    preview = GameEngine.preview(state, angle)
    pauseRequested = !foreground
    screen = if (foreground) UiScreen.FREE_GAME else UiScreen.PAUSED
    audio.setActive(foreground)
  }
