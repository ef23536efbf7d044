/*
 * Checks ProfileValidator.violations on a profile built the way the app builds one: a campaign
 * turn and then a daily turn, both recorded through ProfileReducer. That profile must produce no
 * violations. Each case then changes exactly one field and expects the violation message named by
 * its key to appear.
 */
package pt.tiago.bubblenight.data

import java.time.LocalDate
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import pt.tiago.bubblenight.core.model.GameMode
import pt.tiago.bubblenight.core.newGame
import pt.tiago.bubblenight.core.rules.GameEngine

class ProfileValidatorTest {
    @Test
    fun acceptsWhatTheAppWritesAndRefusesEachBadField() {
        // One shot at angle 0 on a new game gives a finished turn whose result ProfileReducer
        // records.
        val campaign = GameEngine.shoot(newGame(), 0)
        val dailyStart = newGame(GameMode.DAILY)
        val daily = GameEngine.shoot(dailyStart, 0)
        val withCampaign = ProfileReducer.recordTurn(Profile(), campaign.state, turnResult = campaign)
        // The daily session is attached before the daily turn is recorded, so recordTurn has a
        // dated session to file the daily result under.
        val withDaily = withCampaign.copy(dailySession = DailySession(LocalDate.of(2024, 2, 29).toString(), dailyStart))
        val good = ProfileReducer.recordTurn(withDaily, daily.state, turnResult = daily)
        // An empty baseline shows that each case's violation comes only from the one field it
        // changes.
        assertEquals(emptyList<String>(), ProfileValidator.violations(good))

        val session = good.campaignSession!!
        // single() requires exactly one difficulty in the progress map and throws otherwise.
        val progress = good.progressByDifficulty.values.single()
        // Each key is an exact violation message. Each value departs from what the app writes in
        // one field: an id of another shape, an unpadded level number, an uppercased RNG hex, a
        // 62-character hash, a daily key for a day that does not exist, an outcome receipt ending
        // in READY, and a turn receipt with a different separator.
        val cases = mapOf(
            "invalid session id" to good.copy(campaignSession = session.copy(sessionId = "session-1")),
            "invalid completed variant id" to good.copy(progressByDifficulty = good.progressByDifficulty.mapValues { progress.copy(completedVariantIds = setOf("level-1-medium")) }),
            "invalid RNG seed" to good.copy(campaignSession = session.copy(rngStateHex = session.rngStateHex.uppercase())),
            "invalid level semantic hash" to good.copy(campaignSession = session.copy(level = session.level.copy(semanticHash = "5e".repeat(31)))),
            "invalid daily result key" to good.copy(dailyResults = mapOf("2023-02-29/MEDIUM" to good.dailyResults.values.single())),
            "invalid outcome receipt" to good.copy(appliedOutcomeReceipts = listOf("${session.sessionId}|1|READY")),
            "invalid turn receipt" to good.copy(appliedTurnReceipts = listOf("${session.sessionId}/1")),
        )
        // The check is membership, not equality, so a broken field may also trigger other
        // violations; the key doubles as the failure message.
        cases.forEach { (violation, profile) -> assertTrue(violation, violation in ProfileValidator.violations(profile)) }
    }
}
