/*
 * Drives GameViewModel directly under Robolectric with the shipped catalog and real profile
 * storage. The tests cover campaign wins and map progress, endless and zen free play, the daily
 * challenge, backup import with confirmation, setting persistence, locked levels, restart
 * confirmation, shot rejection and back navigation. View model actions finish on the main looper
 * while DataStore writes on IO threads, so await repeatedly idles the looper and reads the private
 * busy flag by reflection until no action runs and a condition holds. shoot acknowledges each
 * animation event so the turn can complete, and win picks bestAngle each turn until the game ends.
 */
package pt.tiago.bubblenight.game

import android.app.Application
import android.os.Looper
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.bestAngle
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.rules.GameEngine
import pt.tiago.bubblenight.core.testAngles
import pt.tiago.bubblenight.data.FreeSession
import pt.tiago.bubblenight.ui.UiFreeMode
import pt.tiago.bubblenight.ui.UiLevelNode
import pt.tiago.bubblenight.ui.UiScreen
import pt.tiago.bubblenight.ui.UiSetting
import pt.tiago.bubblenight.ui.UiSettingValue

@RunWith(RobolectricTestRunner::class)
class GameViewModelTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * The private busy field is read by reflection; getDeclaredField throws if that field is
     * absent.
     */
    private val busy = GameViewModel::class.java.getDeclaredField("busy").apply { isAccessible = true }

    private fun text(id: Int, vararg args: Any) = app.getString(id, *args)

    /** Runs the main looper until no action is running and [done] holds; DataStore works on IO threads. */
    private fun GameViewModel.await(done: GameViewModel.() -> Boolean = { true }) {
        // Up to 1000 rounds with a 10 ms sleep each, about ten seconds plus looper time, before
        // failing.
        repeat(1000) {
            shadowOf(Looper.getMainLooper()).idle()
            // The condition is evaluated only once no action is running, so it sees the settled UI
            // state.
            if (!(busy.get(this) as Boolean) && done()) return
            Thread.sleep(10)
        }
        // The failure names the current screen and any error message to show where the flow
        // stalled.
        fail("timed out on ${ui.value.screen}: ${ui.value.errorMessage}")
    }

    private fun started() = GameViewModel(app).apply {
        // onForeground starts loading the catalog and profile; loaded signals both are ready.
        onForeground()
        await { loaded }
    }

    private fun startLevelOne() = started().apply {
        onSelectLevel("level-0001")
        await { screen == UiScreen.PREPARATION }
        onStartLevel()
        await { screen == UiScreen.GAME }
        // A new profile opens level 1 at tutorial step 0, which onFinishTutorial then ends before
        // any shot.
        assertEquals(0, ui.value.game!!.tutorialStep)
        onFinishTutorial()
        await { tutorialStep == null }
    }

    private fun GameViewModel.shoot(angle: Int) {
        onShoot(angle)
        // Each pending animation event is reported finished by id, head first, until the list is
        // empty, letting the view model apply the shot's result.
        while (animationEvents.isNotEmpty()) onAnimationFinished(animationEvents.first().id)
        await()
    }

    /** Plays the shot that wins or clears the most bubbles, searched on copies of the state. */
    private fun GameViewModel.win() {
        // At most maxShots rounds; once the outcome is no longer READY, each remaining round
        // returns at once.
        repeat(game!!.level.maxShots) {
            val state = game!!.takeIf { it.outcome == Outcome.READY } ?: return@repeat
            shoot(bestAngle(state))
        }
        assertEquals(Outcome.WON, game!!.outcome)
        assertEquals(UiScreen.WON, ui.value.screen)
    }

    @Test
    fun winningACampaignLevelSavesProgressAndStars() {
        val vm = startLevelOne()
        vm.win()
        val stars = vm.ui.value.result!!.stars
        assertTrue(stars > 0)
        // The result screen appears before the save finishes, so this waits until the stored best
        // stars for the variant equal the shown stars.
        vm.await { profile.progressByDifficulty[Difficulty.MEDIUM]?.bestByVariantId?.get("level-0001-medium")?.stars == stars }
        assertTrue("level-0001-medium" in vm.profile.progressByDifficulty.getValue(Difficulty.MEDIUM).completedVariantIds)
        vm.onBack()
        assertEquals(UiScreen.MAP, vm.ui.value.screen)
        val nodes = vm.ui.value.orbit!!.nodes
        // After the win, the first node is completed with the earned stars and the second becomes
        // the current one.
        assertEquals(UiLevelNode.NodeState.COMPLETED, nodes[0].state)
        assertEquals(stars, nodes[0].stars)
        assertEquals(UiLevelNode.NodeState.CURRENT, nodes[1].state)
    }

    @Test
    fun wonEndlessWaveGoesOnToTheNextWaveOfTheRun() {
        val vm = started()
        vm.onOpenFreeGame()
        vm.onStartFreeMode(UiFreeMode.INFINITE)
        vm.await { screen == UiScreen.FREE_GAME }
        // The run snapshot is taken before the win so its id and cursor can be compared after the
        // next wave starts.
        val run = vm.endless!!
        vm.win()
        vm.onNextLevel()
        vm.await()
        assertEquals(UiScreen.FREE_GAME, vm.ui.value.screen)
        assertEquals(run.runId, vm.endless!!.runId)
        // The next wave stays in the same run, with the cursor advanced by exactly one and a
        // positive score.
        assertEquals(run.cursor + 1, vm.endless!!.cursor)
        assertTrue(vm.endless!!.score > 0)
        assertEquals(text(R.string.label_wave, 2L), vm.ui.value.game!!.levelLabel)
        // The stored free session holds the advanced cursor too, so the new wave is already saved.
        assertEquals(run.cursor + 1, (vm.profile.freeSession as FreeSession.Endless).run.cursor)
    }

    @Test
    fun zenBoardIsChosenAndPlayedWithoutShotLimit() {
        val vm = started()
        vm.onOpenFreeGame()
        vm.onStartFreeMode(UiFreeMode.ZEN)
        assertEquals(UiScreen.ZEN_SELECT, vm.ui.value.screen)
        // Zen selection lists every catalog level in catalog order.
        assertEquals(vm.catalog!!.levels.map { it.id }, vm.ui.value.zenLevels.map { it.id })
        vm.onChooseZenLevel("level-0004")
        vm.await { screen == UiScreen.FREE_GAME }
        val game = vm.ui.value.game!!
        assertTrue(game.zenMode)
        // Zen games have no shot count to show.
        assertNull(game.shotsRemaining)
        assertEquals(text(R.string.label_zen_mode), game.levelLabel)
        // The chosen zen board is stored as the free session.
        assertEquals("level-0004", (vm.profile.freeSession as FreeSession.Zen).state.level.baseId)
    }

    @Test
    fun dailyChallengeIsTodaysLevelAndItsWinIsKept() {
        val vm = started()
        vm.onOpenDaily()
        val today = LocalDate.now()
        // The expected level is computed with the same function and date the view model uses.
        val levelId = DailyChallenge.levelId(today, Difficulty.MEDIUM, vm.catalog!!.levels)
        assertEquals(UiScreen.DAILY, vm.ui.value.screen)
        // The daily screen shows the level's ordinal, not its index in the list.
        assertEquals(vm.catalog!!.levels.first { it.id == levelId }.ordinal, vm.ui.value.dailyLevelNumber)
        vm.onStartDaily()
        vm.await { game?.mode == GameMode.DAILY }
        assertEquals(levelId, vm.game!!.level.baseId)
        vm.win()
        assertEquals(text(R.string.result_daily_won), vm.ui.value.result!!.message)
        // The daily result is saved asynchronously under the key built from the date string and
        // difficulty.
        vm.await { profile.dailyResults[DailyChallenge.resultKey(today.toString(), Difficulty.MEDIUM)] != null }
        vm.onBack()
        assertEquals(UiScreen.DAILY, vm.ui.value.screen)
        // The daily screen shows a best star count for the difficulty currently selected.
        assertTrue(vm.ui.value.dailyBestStars.getValue(vm.ui.value.difficulty) > 0)
    }

    @Test
    fun exportedBackupIsRestoredAfterConfirmation() {
        val vm = started()
        // A zen favourite is a small, visible profile change that lets the restore be checked.
        vm.onToggleZenFavorite("level-0003")
        vm.await { "level-0003" in profile.zenFavorites }
        // exportPayload suspends, so it runs in runBlocking.
        val backup = runBlocking { vm.exportPayload() }
        vm.onToggleZenFavorite("level-0003")
        vm.await { profile.zenFavorites.isEmpty() }
        // Dropping the last two bytes gives an unreadable payload: the import fails with a message
        // and asks no confirmation.
        vm.importPayload(backup.copyOf(backup.size - 2))
        vm.await()
        // import_failed formatted with an empty argument gives the message's fixed prefix.
        assertTrue(vm.ui.value.errorMessage!!.startsWith(text(R.string.import_failed, "")))
        assertNull(vm.ui.value.confirmation)
        vm.importPayload(backup)
        vm.await()
        // A valid payload is not applied at once; it first asks for restore confirmation.
        assertEquals(text(R.string.confirm_restore_title), vm.ui.value.confirmation!!.title)
        vm.onConfirmAction()
        vm.await()
        assertNull(vm.ui.value.confirmation)
        assertEquals(setOf("level-0003"), vm.profile.zenFavorites)
        // The restore brings back the favourite saved in the backup and returns to the start
        // screen.
        assertEquals(UiScreen.START, vm.ui.value.screen)
    }

    @Test
    fun settingChangeSurvivesANewViewModel() {
        val vm = started()
        vm.onSettingChanged(UiSetting.SYMBOLS, false)
        vm.await { !profile.settings.symbols }
        // A second view model on the same application reads the saved setting when it loads.
        val next = started().ui.value
        assertFalse(next.symbolsEnabled)
        assertTrue(UiSettingValue(UiSetting.SYMBOLS, false) in next.settings)
    }

    @Test
    fun lockedLevelIsRefusedUntilAllLevelsAreUnlocked() {
        val vm = started()
        vm.onOpenMap()
        // On a new profile the third map node is locked.
        assertEquals(UiLevelNode.NodeState.LOCKED, vm.ui.value.orbit!!.nodes[2].state)
        vm.onSelectLevel("level-0003")
        // The refusal is synchronous: the error shows and the screen stays on MAP without waiting.
        assertEquals(text(R.string.notice_level_locked), vm.ui.value.errorMessage)
        assertEquals(UiScreen.MAP, vm.ui.value.screen)
        assertTrue(vm.ui.value.testModeAvailable)
        vm.onToggleAllLevels()
        // Unlock-all is a stored setting, so this waits for it to reach the profile.
        vm.await { profile.settings.unlockAllLevels }
        assertTrue(vm.ui.value.allLevelsUnlocked)
        vm.onSelectLevel("level-0003")
        vm.await()
        assertEquals(UiScreen.PREPARATION, vm.ui.value.screen)
    }

    @Test
    fun startingALevelOverAStartedGameAsksFirst() {
        val vm = startLevelOne()
        val state = vm.game!!
        // Picks the first test angle whose shot, tried on a copy through GameEngine, is accepted
        // and leaves the game open, so a game is under way.
        vm.shoot(testAngles.first { GameEngine.shoot(state, it).let { shot -> shot.accepted && shot.state.outcome == Outcome.READY } })
        val session = vm.game!!.sessionId
        vm.onOpenMap()
        vm.onSelectLevel("level-0001")
        vm.await { screen == UiScreen.PREPARATION }
        vm.onStartLevel()
        // Starting the level again while a game is in progress asks for confirmation instead of
        // replacing it.
        assertEquals(text(R.string.confirm_start_level_title), vm.ui.value.confirmation?.title)
        vm.onDismissConfirmation()
        // Dismissing the question keeps the running session.
        assertEquals(session, vm.game!!.sessionId)
        vm.onStartLevel()
        vm.onConfirmAction()
        vm.await { screen == UiScreen.GAME }
        assertEquals(0, vm.game!!.shotsUsed)
        // Confirming starts a new session with no shots used.
        assertFalse(session == vm.game!!.sessionId)
    }

    @Test
    fun rejectedShotShowsNoRoomHint() {
        val vm = startLevelOne()
        // No board of the shipped catalog refuses a shot within ±75°, so the engine's refusal
        // comes from a state that has used up its shots.
        val state = vm.game!!.copy(shotsUsed = vm.game!!.level.maxShots)
        vm.game = state
        // 10_000 is 10° in the thousandths the engine uses.
        vm.onShoot(10_000)
        assertEquals(text(R.string.aim_no_room), vm.ui.value.game!!.preview.rejectionLabel)
        // The refused shot keeps the very same state object: no new state is published.
        assertSame(state, vm.game)
    }

    @Test
    fun backLeadsFromEachScreenToItsParent() {
        val vm = started()
        // check opens a screen, waits for it, presses back, and waits for the expected parent.
        fun check(open: GameViewModel.() -> Unit, opened: UiScreen, parent: UiScreen) {
            vm.open()
            vm.await { screen == opened }
            vm.onBack()
            vm.await { screen == parent }
        }
        check({ onOpenSettings() }, UiScreen.SETTINGS, UiScreen.START)
        check({ onOpenStatistics() }, UiScreen.STATISTICS, UiScreen.START)
        check({ onOpenCredits() }, UiScreen.CREDITS, UiScreen.START)
        check({ onOpenDaily() }, UiScreen.DAILY, UiScreen.START)
        check({ onOpenFreeGame() }, UiScreen.FREE_MODE_SELECT, UiScreen.START)
        vm.onOpenFreeGame()
        // The preceding check backed out to START, so free mode selection is opened again before
        // zen selection is tested.
        check({ onStartFreeMode(UiFreeMode.ZEN) }, UiScreen.ZEN_SELECT, UiScreen.FREE_MODE_SELECT)
        check({ onOpenMap() }, UiScreen.MAP, UiScreen.START)
        vm.onOpenMap()
        check({ onSelectLevel("level-0001") }, UiScreen.PREPARATION, UiScreen.MAP)
        vm.onSelectLevel("level-0001")
        vm.await { screen == UiScreen.PREPARATION }
        // Back from a running game goes to PAUSED, not to PREPARATION.
        check({ onStartLevel() }, UiScreen.GAME, UiScreen.PAUSED)
        // Settings opened from the pause screen return to it, and back from PAUSED then resumes
        // the game.
        check({ onOpenSettings() }, UiScreen.SETTINGS, UiScreen.PAUSED)
        vm.onBack()
        assertEquals(UiScreen.GAME, vm.ui.value.screen)
    }
}
