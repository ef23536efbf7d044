/*
 * Drives MainActivity under Robolectric through the map, daily and zen flows and checks both the
 * GameViewModel's current screen and the profile persisted by ProfileRepository. FreshApplication
 * is the outer rule, so it wraps the Compose rule that launches the activity. The helpers resolve
 * strings from the activity, wait up to 10 seconds for matching text, and wait for the profile to
 * load before any tap. Persisted state is read back as the first value of a new repository's
 * profile flow.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import java.time.LocalDate
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import pt.tiago.bubblenight.MainActivity
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.data.ProfileRepository
import pt.tiago.bubblenight.game.GameViewModel

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h2000dp")
class MapAndModesTest {
    private val rule = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(FreshApplication()).around(rule)

    private fun text(id: Int, vararg args: Any) = rule.activity.getString(id, *args)

    private fun waitFor(label: String) = rule.waitUntil(10_000) {
        // onAllNodesWithText counts matches, so zero matches means keep waiting rather than
        // throwing.
        rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
    }

    /** Taps are dropped while the profile loads, so a click first waits for the load. */
    private fun click(label: String) {
        waitFor(label)
        // Calling waitForIdle inside the predicate lets pending composition and coroutines settle
        // before loaded is checked again.
        rule.waitUntil(10_000) { rule.waitForIdle(); model().loaded }
        rule.onNodeWithText(label).performClick()
    }

    /**
     * Scoped to the activity, so this returns the same GameViewModel whose state the UI renders.
     */
    private fun model() = ViewModelProvider(rule.activity)[GameViewModel::class.java]

    private fun screen() = model().ui.value.screen

    private fun waitForScreen(screen: UiScreen) = rule.waitUntil(10_000) { rule.waitForIdle(); screen() == screen }

    @Test
    fun firstLevelOpensFromTheMapAndStarts() {
        click(text(R.string.home_start_adventure))
        waitForScreen(UiScreen.MAP)
        rule.onNodeWithContentDescription(text(R.string.cd_level_available, 1)).performClick()
        waitFor(text(R.string.prep_title))
        click(text(R.string.prep_start))
        waitForScreen(UiScreen.GAME)
    }

    @Test
    fun lockedLevelDoesNotOpen() {
        click(text(R.string.home_start_adventure))
        waitForScreen(UiScreen.MAP)
        rule.onNodeWithContentDescription(text(R.string.cd_level_locked, 2)).performClick()
        waitFor(text(R.string.notice_level_locked))
        // The locked tap shows a notice but leaves the screen unchanged.
        assertEquals(UiScreen.MAP, screen())
    }

    @Test
    fun dailyScreenStartsTodaysChallenge() {
        click(text(R.string.menu_daily))
        // LocalDate.toString gives the ISO form, the same string compared against the saved
        // session below.
        waitFor(text(R.string.daily_today, LocalDate.now().toString()))
        click(text(R.string.daily_play))
        waitForScreen(UiScreen.FREE_GAME)
        val saved = runBlocking { ProfileRepository(rule.activity.application).profile.first() }
        assertEquals(LocalDate.now().toString(), saved.dailySession?.date)
    }

    @Test
    fun zenFavouriteIsSavedAndListedFirst() {
        click(text(R.string.menu_free))
        click(text(R.string.mode_zen))
        waitFor(text(R.string.zen_no_favorites))
        rule.onNodeWithContentDescription(text(R.string.cd_zen_favorite, 1)).performClick()
        waitFor(text(R.string.zen_favorites))
        // Tops are in root coordinates, so a smaller value means higher on screen.
        val top = { node: SemanticsNodeInteraction -> node.fetchSemanticsNode().boundsInRoot.top }
        val row = top(rule.onNodeWithContentDescription(text(R.string.cd_zen_unfavorite, 1)))
        assertTrue(top(rule.onNodeWithText(text(R.string.zen_favorites))) < row)
        assertTrue(row < top(rule.onNodeWithContentDescription(text(R.string.cd_previous_orbit))))
        val saved = runBlocking { ProfileRepository(rule.activity.application).profile.first() }
        // Favouriting entry 1 stores the id "level-0001".
        assertEquals(setOf("level-0001"), saved.zenFavorites)
    }
}
