/*
 * Moves an endless run on to its next level. EndlessDeck picks a variant for the next cursor, and
 * GameEngine starts a fresh ENDLESS game for that variant's level. The run copy is saved before
 * any view state changes. If the app is in the background, the new game opens paused with audio
 * off.
 */
package pt.tiago.bubblenight.game

import java.util.UUID
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.ui.UiScreen

internal suspend fun GameViewModel.nextLevelLoad(run: EndlessRunSnapshot) {
    // Only the next slot is chosen, so cursor 4 becomes 5; the run itself is copied, not changed
    // in place.
    val nextCursor = run.cursor + 1L
    val selection =
        EndlessDeck.choose(
        catalog!!.levels,
        run.seedHex,
        run.difficulty,
        nextCursor,
        run,
        )
    // The level id is the variant id without its last '-' suffix.
    val levelId = selection.variantId.substringBeforeLast('-')
    val definition = catalogRepository.definition(levelId, run.difficulty)
    val state =
        GameEngine.start(
        definition,
        run.difficulty,
        GameMode.ENDLESS,
        UUID.randomUUID().toString(),
        )
    val snapshot =
        run.copy(
        orderedVariantIds = selection.orderedVariantIds,
        cursor = nextCursor,
        currentGame = state,
        )
    profile = repository.saveEndlessRun(snapshot)
    endless = snapshot
    game = state
    angle = 0
    animationEvents = emptyList()
    aimHint = null
    resultInfo = null
    pauseRequested = !foreground
    preview = GameEngine.preview(state, angle)
    screen = if (foreground) UiScreen.FREE_GAME else UiScreen.PAUSED
    audio.setActive(foreground)
  }
