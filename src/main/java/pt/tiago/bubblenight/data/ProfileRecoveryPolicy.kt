/*
 * Picks the profile to recover: a confirmed import wins over the backup, and null means neither is
 * available. The preserve callbacks run in a fixed order around validation.
 */
package pt.tiago.bubblenight.data

object ProfileRecoveryPolicy {
    fun resolve(
        confirmedImport: Profile?,
        readBackup: () -> Profile?,
        preserveOriginal: () -> Unit,
        preserveBackup: () -> Unit,
    ): Pair<Profile, ProfileRecovery>? {
        if (confirmedImport != null) {
            // Validation comes before either preserve callback, so an invalid import throws
            // without preserving anything.
            ProfileValidator.requireValid(confirmedImport)
            preserveOriginal()
            preserveBackup()
            return confirmedImport to ProfileRecovery.RECOVERED_FROM_IMPORT
        }
        val backup = readBackup()
        // The original is preserved whether or not a backup was found, and before the backup is
        // validated.
        preserveOriginal()
        return backup?.let { ProfileValidator.requireValid(it) to ProfileRecovery.RECOVERED_FROM_BACKUP }
    }
}
