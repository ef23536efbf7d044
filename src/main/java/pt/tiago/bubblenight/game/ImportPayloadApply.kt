/*
 * Applies an imported profile through the repository, then reloads the catalog, clears the game,
 * endless run and tutorial, and returns to START with the next campaign level selected.
 */
package pt.tiago.bubblenight.game

import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.ui.UiScreen

internal suspend fun GameViewModel.importPayloadApply(imported: Profile) {
    profile = repository.applyImport(imported)
    catalog = catalogRepository.load()
    loaded = true
    game = null
    endless = null
    tutorialStep = null
    animationEvents = emptyList()
    screen = UiScreen.START
    selectedId = nextCampaignLevel().id
    selectedOrbit = orbitNumber(nextCampaignLevel())
  }
