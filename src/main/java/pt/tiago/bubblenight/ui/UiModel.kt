/*
 * Holds the whole user interface state as one immutable value, covering the current screen,
 * per-screen data, statistics, settings, daily and free-mode results, and pending messages or
 * confirmations. Because it is a data class, a new state can be built with copy() and compared by
 * value.
 */
package pt.tiago.bubblenight.ui

/**
 * Calling UiModel() with no arguments gives the START screen with MEDIUM difficulty, orbitNumber
 * 1, firstRun true, and symbols enabled, with no loading, error, or confirmation. The maps keyed
 * by UiDifficulty start empty, so a lookup for any difficulty returns null until an entry is
 * added. The orbit, preparation, game, and result fields stay null unless set.
 */
data class UiModel(
    val screen: UiScreen = UiScreen.START,
    val orbit: UiOrbit? = null,
    val preparation: UiPreparation? = null,
    val game: UiGame? = null,
    val result: UiResult? = null,
    val statistics: UiStatistics = UiStatistics(),
    val statisticsByDifficulty: Map<UiDifficulty, UiStatistics> = emptyMap(),
    val achievements: List<UiAchievement> = emptyList(),
    val developmentCatalog: Boolean = false,
    val orbitNumber: Int = 1,
    val settings: List<UiSettingValue> = emptyList(),
    val difficulty: UiDifficulty = UiDifficulty.MEDIUM,
    val currentLevelLabel: String = "",
    val currentOrbitName: String = "",
    val freeMode: UiFreeMode = UiFreeMode.INFINITE,
    val freeModeScore: Long = 0,
    val freeModeBest: Long = 0,
    val versionLabel: String = "",
    val allLevelsUnlocked: Boolean = false,
    val testModeAvailable: Boolean = false,
    val canRetryLoad: Boolean = false,
    val canRetrySave: Boolean = false,
    val freeModeBestByDifficulty: Map<UiDifficulty, Long> = emptyMap(),
    val symbolsEnabled: Boolean = true,
    val preciseAim: Boolean = false,
    val reducedMotion: Boolean = false,
    val firstRun: Boolean = true,
    val hasCampaignSession: Boolean = false,
    val hasFreeSession: Boolean = false,
    val loadingMessage: String? = null,
    val errorMessage: String? = null,
    val confirmation: UiConfirmation? = null,
    val dailyDate: String = "",
    val dailyBestStars: Map<UiDifficulty, Int> = emptyMap(),
    val dailyBestScores: Map<UiDifficulty, Long> = emptyMap(),
    val dailyCanResume: Boolean = false,
    val dailyLevelNumber: Int = 1,
    val zenLevels: List<UiZenLevel> = emptyList(),
)
