/*
 * Runs CatalogRepository against the app's packaged assets under Robolectric. The first test loads
 * the catalog, starts each level at each difficulty with GameEngine, and plays it to a win with a
 * greedy shot search. The second test builds a temporary APK with one altered level file and
 * expects the repository to refuse that level. The search tries both bubble orders at every whole
 * degree from -75° to 75°, in thousandths, which gives 2 × 151 candidate shots per turn, and keeps
 * only the shots the engine accepts.
 */
package pt.tiago.bubblenight.data

import android.content.Context
import android.content.ContextWrapper
import android.content.res.AssetManager
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.model.GameState
import pt.tiago.bubblenight.core.model.Outcome
import pt.tiago.bubblenight.core.rules.Connectivity
import pt.tiago.bubblenight.core.rules.GameEngine

@RunWith(RobolectricTestRunner::class)
class CatalogRepositoryTest {
    private val app: Context = RuntimeEnvironment.getApplication()

    @Test
    fun everyShippedVariantLoadsStartsAndCanBeWon() = runBlocking {
        val repository = CatalogRepository(app)
        // The catalog's declared base count must equal the number of levels it lists, so a listed
        // level that is missing fails here before any play starts.
        val catalog = repository.load()
        assertEquals(catalog.expectedBaseCount, catalog.levels.size)
        // Every level is paired with every Difficulty entry, so each shipped variant is started
        // and played once.
        for (level in catalog.levels) for (difficulty in Difficulty.entries) {
            val definition = repository.definition(level.id, difficulty)
            var state = GameEngine.start(definition, difficulty, GameMode.CAMPAIGN, "catalog-test")
            // Each turn replaces the state with the best-ranked shot. The loop ends on WON or
            // LOST; a turn with no accepted shot makes maxBy throw, which fails the test.
            while (state.outcome == Outcome.READY) state = bestShot(state)
            // The variant id is the assertion message, so a failure names the variant that could
            // not be won.
            assertEquals(definition.variantId, Outcome.WON, state.outcome)
        }
    }

    @Test
    fun tamperedLevelIsRefused() {
        // The shipped manifest and catalog with one level file changed by a trailing byte.
        val apk = File.createTempFile("tampered", ".apk").apply { deleteOnExit() }
        // Entries are stored under "assets/", so an AssetManager reading this APK serves them
        // under the same names the repository opens.
        ZipOutputStream(apk.outputStream()).use { zip ->
            for (name in listOf("manifest.json", "catalog.json", "levels/level-0001/easy.json")) {
                val bytes = app.assets.open(name).use { it.readBytes() }
                zip.putNextEntry(ZipEntry("assets/$name"))
                // Only the level file gains one trailing space byte. The manifest and catalog stay
                // byte-identical to the shipped ones, so the level alone no longer matches what
                // was shipped.
                zip.write(if (name.startsWith("levels/")) bytes + ' '.code.toByte() else bytes)
            }
        }
        // This asset manager reads only from the temporary APK.
        val tampered = AssetManager().apply { addAssetPath(apk.path) }
        val context = object : ContextWrapper(app) {
            // Returning itself as the application context means a repository that asks for the
            // application context still sees the tampered assets.
            override fun getApplicationContext(): Context = this
            override fun getAssets(): AssetManager = tampered
        }
        // definition is a suspend call, so it is run inside runBlocking within the assertThrows
        // block.
        val failure = assertThrows(IllegalStateException::class.java) {
            runBlocking { CatalogRepository(context).definition("level-0001", Difficulty.EASY) }
        }
        // The message names the base level id, not the easy variant id.
        assertEquals("Corrupted level: level-0001", failure.message)
    }

    /** Every angle with either bubble first: a win, else the fewest cells left, else the biggest group at the new bubble. */
    private fun bestShot(state: GameState): GameState =
        listOf(state, GameEngine.swap(state))
            .flatMap { ready -> (-75_000..75_000 step 1_000).map { GameEngine.shoot(ready, it) } }
            .filter { it.accepted }
            .maxBy { turn ->
                when (turn.state.outcome) {
                    // Ranking: a win beats everything and a loss ranks last. An open game scores
                    // -100 per remaining cell plus the size of the colour group at the landing
                    // cell. For example, 40 cells with a group of 3 scores -3997, which beats 41
                    // cells with a group of 5 at -4095. An open, accepted turn is expected to have
                    // a preview target, or the !! throws.
                    Outcome.WON -> Int.MAX_VALUE
                    Outcome.LOST -> Int.MIN_VALUE
                    Outcome.READY -> -100 * turn.state.board.cells.size +
                        Connectivity.colorGroup(turn.state.board, turn.preview!!.target!!).size
                }
            }.state
}
