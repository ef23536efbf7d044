/*
 * Records a turn result in the repository. The updated endless run is passed along only when one
 * exists and the game was ENDLESS before the shot; otherwise only the result is recorded.
 */
package pt.tiago.bubblenight.game

import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.TurnResult
import pt.tiago.bubblenight.data.EndlessRunSnapshot
import pt.tiago.bubblenight.data.Profile

internal suspend fun GameViewModel.shootRecord(
    updatedRun: EndlessRunSnapshot?,
    before: GameState,
    result: TurnResult,
  ): Profile =
      if (updatedRun != null && before.mode == GameMode.ENDLESS) repository.recordTurn(
      result,
      updatedRun,
      )
      else repository.recordTurn(result)
