/*
 * Receives user actions from the screens: menu navigation, settings, level choice, aiming and
 * shooting, pause and results, error recovery, backups and the tutorial. Every method has an empty
 * default body, so an implementer overrides only the events it handles, and the rest do nothing.
 */
package pt.tiago.bubblenight.ui

interface UiCallbacks {
    fun onOpenMap() {}

    fun onOpenFreeGame() {}

    fun onOpenDaily() {}

    fun onOpenStatistics() {}

    fun onOpenCredits() {}

    fun onOpenSettings() {}

    fun onSettingChanged(setting: UiSetting, enabled: Boolean) {}

    fun onDifficultyChanged(difficulty: UiDifficulty) {}

    fun onToggleAllLevels() {}

    fun onToggleZenFavorite(levelId: String) {}

    fun onSelectLevel(levelId: String) {}

    fun onStartLevel() {}

    fun onResume() {}

    /**
     * The angle is in thousandths of a degree, the same unit that boardStateDescription divides by
     * 1,000.
     */
    fun onAimChanged(angleMilliDegrees: Int) {}

    fun onOrbitChanged(delta: Int) {}

    fun onPreciseAdjust(deltaMilliDegrees: Int) {}

    fun onSwap() {}

    fun onShoot(angleMilliDegrees: Int) {}

    fun onAnimationFinished(eventId: Long) {}

    fun onPause() {}

    fun onRestart() {}

    fun onReturnToStart() {}

    fun onNextLevel() {}

    fun onShareResult() {}

    fun onBack() {}

    fun onRetrySave() {}

    fun onRetryLoad() {}

    fun onDismissError() {}

    fun onChooseZenLevel(levelId: String) {}

    fun onStartFreeMode(mode: UiFreeMode) {}

    fun onResumeFreeGame() {}

    fun onStartDaily() {}

    fun onOpenPreparation(levelId: String) {}

    fun onConfirmAction() {}

    fun onDismissConfirmation() {}

    fun onContinue() {}

    fun onFinishTutorial() {}

    fun onExportBackup() {}

    fun onImportBackup() {}

    fun onExportDiagnostics() {}
}
