/*
 * Flips the unlockAllLevels setting through a repository update, then shows the notice that
 * matches the new value read from the returned profile.
 */
package pt.tiago.bubblenight.game

import pt.tiago.bubblenight.R

internal suspend fun GameViewModel.toggleAllLevels() {
    profile =
        repository.update { current ->
      current.copy(
      settings =
        current.settings.copy(
        unlockAllLevels = !current.settings.unlockAllLevels,
        ),
      )
    }
    notice(
        text(
        if (profile.settings.unlockAllLevels) R.string.notice_test_mode_on
        else R.string.notice_test_mode_off,
        ),
      )
  }
