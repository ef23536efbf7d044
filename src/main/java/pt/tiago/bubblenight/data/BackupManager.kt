/*
 * Keeps one recovery copy of a profile on disk through AtomicFile, with every operation in this
 * instance serialized by a single lock. Writes canonicalize and export the profile, then fsync
 * before committing. Reads cap the size and yield null on any failure. Preservation copies a file,
 * and the .bak sibling that AtomicFile uses, to a uniquely named temp file beside it.
 */
package pt.tiago.bubblenight.data

import android.util.AtomicFile
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

class BackupManager(private val backupFile: File) {
    /**
     * Reentrant so preserveBeforeRecovery can call preserveCorruptDataStore while already holding
     * it.
     */
    private val lock = ReentrantLock()
    private val atomicFile = AtomicFile(backupFile)
    fun writeValidated(profile: Profile) {
        lock.withLock {
            val bytes = ProfileJson.exportValidated(ProfileJson.canonicalize(profile))
            val out = atomicFile.startWrite()
            // On any exception, failWrite discards the partial write so the previous backup stays
            // in place, and the exception is rethrown.
            try { out.write(bytes); out.fd.sync(); atomicFile.finishWrite(out) } catch (exception: Exception) { atomicFile.failWrite(out); throw exception }
        }
    }
    fun readValidated(): Profile? {
        lock.withLock {
            if (!backupFile.exists() && !File(backupFile.path + ".bak").exists()) return null
            // An unreadable or oversized backup is treated as absent
            return try {
                atomicFile.openRead().use { input ->
                    val bytes = input.readProfileBytes(MAX_PROFILE_BYTES_FOR_BACKUP + 1)
                    require(bytes.size <= MAX_PROFILE_BYTES_FOR_BACKUP) { "Recovery backup is too large" }
                    ProfileJson.prepareImport(bytes)
                }
            } catch (exception: Exception) { null }
        }
    }
    fun preserveCorruptDataStore(file: File) {
        lock.withLock {
            if (!file.exists()) return
            val preserved = File.createTempFile(file.name + ".corrupt-", ".json", file.parentFile)
            file.inputStream().use { input -> preserved.outputStream().use { output -> input.copyTo(output); output.fd.sync() } }
        }
    }
    fun preserveBeforeRecovery() {
        lock.withLock {
            preserveCorruptDataStore(backupFile)
            preserveCorruptDataStore(File(backupFile.path + ".bak"))
        }
    }
    private companion object {
        const val MAX_PROFILE_BYTES_FOR_BACKUP = 8 * 1024 * 1024
    }
}
