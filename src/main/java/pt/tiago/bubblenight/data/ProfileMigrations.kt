/*
 * Brings a decoded profile to the current shape. Only schema 1 is accepted, and any other version
 * throws UnsupportedProfileVersionException.
 */
package pt.tiago.bubblenight.data

object ProfileMigrations {
    fun migrate(profile: Profile): Profile = when (profile.schemaVersion) {
        // takeLast keeps the newest receipts, dropping the oldest beyond each cap.
        1 -> profile.copy(
            appliedOutcomeReceipts = profile.appliedOutcomeReceipts.takeLast(MAX_OUTCOME_RECEIPTS),
            appliedTurnReceipts = profile.appliedTurnReceipts.takeLast(MAX_TURN_RECEIPTS),
        )
        else -> throw UnsupportedProfileVersionException(profile.schemaVersion)
    }
}
