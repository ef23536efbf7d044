/*
 * Tests ProfileRepository on the Robolectric application's files. The tests cover saving a
 * campaign session and reading it back, recording a repeated win only once, restoring a corrupt
 * stored profile from the backup file, and the export/import round trip with refusal of an edited
 * payload. Each test creates its own repository objects over the same application storage.
 */
package pt.tiago.bubblenight.data

import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import pt.tiago.bubblenight.core.model.Difficulty
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.newGame
import pt.tiago.bubblenight.core.rules.GameEngine

@RunWith(RobolectricTestRunner::class)
class ProfileRepositoryTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun campaignSessionIsSavedAndReadBack() = runBlocking<Unit> {
        val state = newGame()
        ProfileRepository(app).saveSession(state)
        // A second repository instance reads back the stored profile, and its campaign session
        // must equal the saved state.
        assertEquals(state, ProfileRepository(app).profile.first().campaignSession)
    }

    @Test
    fun wonLevelIsRecordedOnceWhenSavedTwice() = runBlocking<Unit> {
        val repository = ProfileRepository(app)
        // One shot at angle 0 on newGame() ends the game in a win, as the assertions below rely
        // on.
        val won = GameEngine.shoot(newGame(), 0).state
        val first = repository.saveSession(won)
        // Saving the same winning state a second time returns an equal profile, so neither the win
        // count nor the completed set grows.
        assertEquals(first, repository.saveSession(won))
        assertEquals(1L, first.statsByDifficulty.getValue(Difficulty.MEDIUM).campaignWins)
        // The completed id is the base level id followed by the lowercased difficulty.
        assertEquals(setOf("level-0001-medium"), first.progressByDifficulty.getValue(Difficulty.MEDIUM).completedVariantIds)
    }

    @Test
    fun corruptProfileIsRecoveredFromBackup() = runBlocking<Unit> {
        // The store is opened once per process, so the files are written before its first read.
        val previous = Profile(revision = 4, campaignSession = newGame())
        // The backup is written through BackupManager at the file name the repository falls back
        // to.
        BackupManager(File(app.filesDir, "profile.previous.json")).writeValidated(previous)
        // The parent directory is created because the store may not have made it yet; "{corrupt"
        // cannot be parsed as a profile.
        File(app.filesDir, "datastore/profile.json").apply { parentFile!!.mkdirs() }.writeText("{corrupt")
        val repository = ProfileRepository(app)
        assertEquals(previous, repository.profile.first())
        // recovery reports that the profile came from the backup, not from the main store.
        assertEquals(ProfileRecovery.RECOVERED_FROM_BACKUP, repository.recovery.value)
    }

    @Test
    fun exportedPayloadImportsAgainAndTamperedOneIsRefused() = runBlocking<Unit> {
        val repository = ProfileRepository(app)
        val state = newGame()
        repository.saveSession(state)
        val payload = repository.exportPayload()
        // Clearing the session first means the import must restore it for the equality below to
        // hold.
        repository.clearSession(GameMode.CAMPAIGN)
        // prepareImport parses and checks the payload; applyImport stores it and returns the
        // resulting profile.
        assertEquals(state, repository.applyImport(repository.prepareImport(payload)).campaignSession)

        val text = payload.decodeToString()
        val tampered = text.replace("\"tutorialCompleted\":false", "\"tutorialCompleted\":true")
        // This guards against a payload that lacks the searched text, where the replacement would
        // change nothing and the refusal check would test the original.
        assertNotEquals(text, tampered)
        // Changing one field while leaving the rest of the payload as exported must make
        // prepareImport throw.
        assertThrows(IllegalArgumentException::class.java) { repository.prepareImport(tampered.encodeToByteArray()) }
    }
}
