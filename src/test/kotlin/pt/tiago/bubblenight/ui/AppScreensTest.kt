/*
 * Compose UI tests of MainActivity under Robolectric's native graphics on a 2000dp-tall screen.
 * The tests cover the start menu, a setting that survives recreation, backup export and import
 * through the document picker, diagnostics export of a recorded crash, and statistics for a seeded
 * win. The rule chain runs FreshApplication before the activity rule, so the view model factory is
 * reset and any seeded profile is saved before the activity launches. Clicks wait for both the
 * label and the view model's loaded flag, because taps are ignored during loading.
 */
package pt.tiago.bubblenight.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pt.tiago.bubblenight.MainActivity
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.data.CampaignProgress
import pt.tiago.bubblenight.data.DifficultyStats
import pt.tiago.bubblenight.data.LevelBest
import pt.tiago.bubblenight.data.Profile
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.game.GameViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
class AppScreensTest {
    /** Saves a profile with level 1 won on MEDIUM before the activity starts. */
    private val wonLevel = FreshApplication { description ->
        if (description.methodName == "statisticsCountTheWonLevel") runBlocking {
            // Seeds MEDIUM with level 1 completed at 3 stars, 7 shots and a score of 1234, plus
            // matching totals; no other test gets this profile.
            ProfileRepository(RuntimeEnvironment.getApplication()).update {
                it.copy(
                    progressByDifficulty = mapOf(
                        Difficulty.MEDIUM to CampaignProgress(
                            setOf("level-0001-medium"),
                            mapOf("level-0001-medium" to LevelBest(3, 7, 1234)),
                        )
                    ),
                    statsByDifficulty = mapOf(
                        Difficulty.MEDIUM to DifficultyStats(campaignWins = 1, campaignShots = 7, campaignScore = 1234)
                    ),
                )
            }
        }
    }

    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(wonLevel).around(rule)

    private fun text(id: Int) = rule.activity.getString(id)

    /**
     * Polls up to ten seconds for at least one node showing the label.
     */
    private fun waitFor(label: String) = rule.waitUntil(10_000) {
        rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps are dropped while the profile loads, so a click first waits for the load. */
    private fun click(id: Int) {
        waitFor(text(id))
        // The view model is fetched from the activity's ViewModelProvider on each poll, after the
        // UI has gone idle.
        rule.waitUntil(10_000) { rule.waitForIdle(); ViewModelProvider(rule.activity)[GameViewModel::class.java].loaded }
        rule.onNodeWithText(text(id)).performClick()
    }

    /** Waits until the saved profile passes [check]; waitForIdle lets the main looper run the save. */
    private fun waitForProfile(check: (Profile) -> Boolean) = rule.waitUntil(10_000) {
        rule.waitForIdle()
        // A new repository instance reads the stored profile, so the check sees what was saved
        // rather than in-memory UI state.
        check(runBlocking { ProfileRepository(rule.activity.application).profile.first() })
    }

    /** Answers the document picker the app just opened with [file], streamed through the shadow resolver. */
    private fun pick(file: File) {
        rule.waitForIdle()
        val uri = Uri.fromFile(file)
        // Both suppliers map the file URI to the real file: an export writes into it and an import
        // reads from it.
        shadowOf(rule.activity.contentResolver).apply {
            registerInputStreamSupplier(uri) { file.inputStream() }
            registerOutputStreamSupplier(uri) { file.outputStream() }
        }
        val shadow = shadowOf(rule.activity)
        // Takes the picker intent the app started for a result and answers it with RESULT_OK and
        // the file URI.
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun startShowsItsMenuAfterLoading() {
        waitFor(text(R.string.menu_credits))
        listOf(
            R.string.app_name, R.string.home_tagline, R.string.home_start_adventure, R.string.home_first_level_hint,
            R.string.menu_daily, R.string.menu_free, R.string.menu_settings, R.string.menu_statistics,
            R.string.free_dev_catalog,
        ).forEach { rule.onNodeWithText(text(it)).assertExists() }
        // A new profile has no free game to resume, so that entry is absent.
        rule.onNodeWithText(text(R.string.menu_resume_free)).assertDoesNotExist()
    }

    @Test
    fun switchedSettingIsSavedAndStaysOnAfterRecreation() {
        click(R.string.menu_settings)
        // Clicking the setting's label toggles its switch.
        click(R.string.setting_reduced_motion)
        waitForProfile { it.settings.reducedMotion }
        // Recreating the activity makes the screen rebuild from the stored setting.
        rule.activityRule.scenario.recreate()
        waitFor(text(R.string.setting_reduced_motion))
        // Matches the node that has the label and is toggleable, so the switch itself is the one
        // checked.
        rule.onNode(hasText(text(R.string.setting_reduced_motion)) and isToggleable()).assertIsOn()
    }

    @Test
    fun backupIsRestoredOnlyWhenConfirmed() {
        val file = File(rule.activity.cacheDir, "backup.json")
        click(R.string.menu_settings)
        click(R.string.settings_export)
        pick(file)
        waitFor(text(R.string.backup_saved))
        // The export has written a non-empty file.
        assertTrue(file.length() > 0)
        // Turning sound off makes the profile differ from the backup, so a restore would show.
        click(R.string.setting_sound)
        waitForProfile { !it.settings.sound }
        click(R.string.settings_import)
        pick(file)
        // Cancel dismisses the restore confirmation that the picked file brought up.
        click(R.string.cancel)
        // Time for a restore that cancel should not have started.
        repeat(10) { rule.waitForIdle(); Thread.sleep(50) }
        rule.onNodeWithText(text(R.string.confirm_restore_title)).assertDoesNotExist()
        // Sound is still off, so cancelling restored nothing.
        assertFalse(runBlocking { ProfileRepository(rule.activity.application).profile.first() }.settings.sound)
        click(R.string.settings_import)
        pick(file)
        waitFor(text(R.string.confirm_restore_title))
        click(R.string.action_restore)
        // The backup was taken with sound on, so a confirmed restore turns it back on.
        waitForProfile { it.settings.sound }
    }

    @Test
    fun diagnosticsExportTheStoredCrashReport() {
        click(R.string.menu_settings)
        click(R.string.settings_diagnostics)
        // With no crash recorded, diagnostics shows a notice instead of exporting.
        waitFor(text(R.string.no_error_recorded))
        click(R.string.close)
        // The exception goes uncaught on its own thread; join waits until that thread has ended
        // before diagnostics is reopened.
        Thread { throw IllegalStateException("night crash") }.apply { start(); join() }
        val file = File(rule.activity.cacheDir, "diagnostics.txt")
        click(R.string.settings_diagnostics)
        // With a report stored, the diagnostics entry opens the picker, and the report is written
        // to the chosen file.
        pick(file)
        waitFor(text(R.string.diagnostics_saved))
        assertTrue(file.readText().contains("night crash"))
    }

    @Test
    fun statisticsCountTheWonLevel() {
        click(R.string.menu_statistics)
        waitFor(text(R.string.stats_achievements))
        // With the single seeded MEDIUM win, one node reads "1 / 6", the seeded score 1234 shows,
        // and exactly two nodes read "0 / 6".
        rule.onNodeWithText("1 / 6").assertExists()
        rule.onNodeWithText("1234").assertExists()
        rule.onAllNodesWithText("0 / 6").assertCountEquals(2)
    }
}
