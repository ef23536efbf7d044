/*
 * Lists the distinct screens the UI can be on, one constant each.
 */
package pt.tiago.bubblenight.ui

enum class UiScreen {
    START,
    MAP,
    PREPARATION,
    GAME,
    FREE_MODE_SELECT,
    FREE_GAME,
    SETTINGS,
    STATISTICS,
    CREDITS,
    PAUSED,
    WON,
    LOST,
    DAILY,
    ZEN_SELECT
}
