/*
 * Compose UI tests of the game page in MainActivity on a 1000dp-tall screen. The tests cover
 * winning and sharing, losing and retrying, pause, the tutorial, drag aiming and the shot's sound
 * cue. Helpers poll while idling the main looper, because the view model's saves resume there.
 * startLevel walks a new profile from home through the map and preparation into level 1, and play
 * shoots with precise aim and the shoot button, choosing each angle with bestAngle. After each
 * test the static pending-saves queue is waited on until empty, so one test's saves finish before
 * the next begins.
 */
package pt.tiago.bubblenight.ui

import android.content.Intent
import android.media.SoundPool
import android.os.Looper
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import java.text.NumberFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.rules.RuleChain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pt.tiago.bubblenight.MainActivity
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.bestAngle
import pt.tiago.bubblenight.game.AudioController
import pt.tiago.bubblenight.game.GameViewModel
import pt.tiago.bubblenight.game.PendingSaves

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1000dp")
class GamePageTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApplication()).around(rule)

    /** Queued saves are shared by every view model: each test lets its own finish. */
    @After
    fun finishSaves() {
        // get(null) reads a static field, the queue shared by every GameViewModel.
        val saves = GameViewModel::class.java.getDeclaredField("pendingSaves").apply { isAccessible = true }
        until { !(saves.get(null) as PendingSaves<*>).pending }
    }

    /**
     * Resolved from the current activity on each access, so the helpers always reach the live view
     * model.
     */
    private val model get() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    /** Waits, running the main looper, where the view model's saves resume. */
    private fun until(condition: () -> Boolean) = rule.waitUntil(10_000) {
        // Each poll runs the main looper's queued work before evaluating the condition.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun screen() = model.ui.value.screen

    private fun click(label: String) {
        // Waits for the label to be present before clicking it.
        until { rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(label).performClick()
    }

    /** Level 1 of a new profile, opened from PREPARATION by prep_start, the tutorial skipped unless kept. */
    private fun startLevel(keepTutorial: Boolean = false) {
        until { model.loaded }
        click(text(R.string.home_start_adventure))
        until { screen() == UiScreen.MAP }
        // The level 1 map node is found by its accessibility description for an available level
        // numbered 1.
        rule.onNodeWithContentDescription(text(R.string.cd_level_available, 1)).performClick()
        click(text(R.string.prep_start))
        until { screen() == UiScreen.GAME }
        if (!keepTutorial) {
            click(text(R.string.tutorial_skip))
            // Skipping ends the tutorial; tutorialStep turns null once it is gone.
            until { model.ui.value.game?.tutorialStep == null }
        }
    }

    /** An accepted angle for the current game: see bestAngle. */
    private fun angle(lose: Boolean = false): Int = bestAngle(model.game!!, lose)

    /** Shoots through the precise-aim controls: aim at the angle, then the shoot button. */
    private fun play(lose: Boolean = false) {
        // Precise aim shows the shoot button that the loop below clicks.
        model.onSettingChanged(UiSetting.PRECISE_AIM, true)
        until { model.ui.value.game?.preciseAim == true }
        // Shots continue until the screen leaves GAME, on WON or LOST.
        while (screen() == UiScreen.GAME) {
            model.onAimChanged(angle(lose))
            click(text(R.string.shoot))
            rule.waitForIdle()
        }
    }

    @Test
    fun levelIsWonByShotsAndTheResultIsShared() {
        startLevel()
        play()
        assertEquals(UiScreen.WON, screen())
        val result = model.ui.value.result!!
        assertTrue(result.stars > 0)
        // The score label uses the default locale's integer grouping, so the expected text is
        // formatted the same way.
        rule.onNodeWithText(text(R.string.points_value, NumberFormat.getIntegerInstance().format(result.score)))
            .assertExists()
        rule.onNodeWithContentDescription(text(R.string.cd_stars_of_three, result.stars)).assertExists()
        click(text(R.string.action_share_result))
        val shadow = shadowOf(rule.activity.application)
        // Sharing starts a chooser activity, which the shadow application records.
        until { shadow.peekNextStartedActivity() != null }
        val chooser = shadow.nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // The shared result is a PNG image passed as a stream URI.
        assertEquals("image/png", share.type)
        @Suppress("DEPRECATION")
        assertTrue(share.getParcelableExtra<Uri>(Intent.EXTRA_STREAM) != null)
    }

    @Test
    fun lostLevelIsRestartedByTryAgain() {
        startLevel()
        play(lose = true)
        assertEquals(UiScreen.LOST, screen())
        click(text(R.string.action_try_again))
        // Try again starts the level over, back on GAME with no shots used.
        until { screen() == UiScreen.GAME && model.game!!.shotsUsed == 0 }
    }

    @Test
    fun pauseAndResume() {
        startLevel()
        rule.onNodeWithContentDescription(text(R.string.cd_pause)).performClick()
        until { screen() == UiScreen.PAUSED }
        rule.onNodeWithText(text(R.string.pause_title)).assertExists()
        click(text(R.string.back_to_game))
        until { screen() == UiScreen.GAME }
    }

    @Test
    fun tutorialFinishesThroughItsButton() {
        startLevel(keepTutorial = true)
        rule.onNodeWithText(text(R.string.tutorial_start)).assertExists()
        click(text(R.string.swap_bubbles))
        // Pressing swap during the tutorial moves it to step 2.
        until { model.ui.value.game?.tutorialStep == 2 }
        rule.onNodeWithText(text(R.string.tutorial_match)).assertExists()
        click(text(R.string.action_start))
        until { model.ui.value.game?.tutorialStep == null }
        // Finishing the tutorial uses no shots.
        assertEquals(0, model.game!!.shotsUsed)
    }

    @Test
    fun dragAimsAndReleaseShootsAtTheDragAngle() {
        // The launcher point is (9, 29) in 18 × 32 board units. A point straight above gives 0.
        // The point (18, 20) is 9 units right and 9 up, which gives 45°. A point level with the
        // launcher gives no angle.
        assertEquals(0, angleFor(UiPoint(9f, 10f), 9f, 29f))
        assertEquals(45_000, angleFor(UiPoint(18f, 20f), 9f, 29f))
        assertNull(angleFor(UiPoint(3f, 29f), 9f, 29f))
        startLevel()
        val board = rule.onNodeWithContentDescription(boardStateDescription(rule.activity.resources, model.ui.value.game!!))
        val size = board.fetchSemanticsNode().size
        // The drag goes from 30% to 70% of the width, and the release point decides the aim.
        val release = Offset(size.width * 0.7f, size.height * 0.45f)
        board.performTouchInput {
            down(Offset(size.width * 0.3f, size.height * 0.5f))
            moveTo(release)
            up()
        }
        // Releasing the drag fires exactly one shot.
        until { model.game!!.shotsUsed == 1 }
        // The release is scaled from pixels to board units. For example 0.7 × 18 = 12.6 and 0.45 ×
        // 32 = 14.4, so the angle runs from (9, 29) to (12.6, 14.4).
        val expected = angleFor(UiPoint(release.x / size.width * 18f, release.y / size.height * 32f), 9f, 29f)!!
        // The shot's angle must lie within 100 thousandths, that is 0.1°, of that expected angle.
        assertTrue(kotlin.math.abs(model.angle - expected) <= 100)
    }

    @Test
    fun shotPlaysItsSoundCue() {
        startLevel()
        // The private SoundPool is taken from the view model's AudioController by reflection.
        val pool = AudioController::class.java.getDeclaredField("pool")
            .apply { isAccessible = true }.get(model.audio) as SoundPool
        // The shadow pool is told the launch sound has loaded, so a play request for it is
        // recorded.
        shadowOf(pool).notifyResourceLoaded(R.raw.launch, true)
        model.onShoot(angle())
        // One shot is enough to play the launch cue.
        assertTrue(shadowOf(pool).wasResourcePlayed(R.raw.launch))
    }
}
