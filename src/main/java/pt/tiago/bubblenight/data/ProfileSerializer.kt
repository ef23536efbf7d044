package pt.tiago.bubblenight.data

import androidx.datastore.core.CorruptionException
import androidx.datastore.core.Serializer

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/** Largest stored profile accepted when reading. */
const val MAX_PROFILE_BYTES = 8 * 1024 * 1024

internal fun readProfileBytes(input: InputStream, maxBytes: Int): ByteArray =
    ByteArrayOutputStream().also { out ->
        val buffer = ByteArray(8 * 1024)
        var total = 0
        while (true) {
            // Asks for at most one byte past the limit, so an oversized stream is detected without
            // reading further.
            val read = input.read(buffer, 0, minOf(buffer.size, maxBytes - total + 1))
            if (read < 0) break
            out.write(buffer, 0, read)
            total += read
            require(total <= maxBytes) { "Stored profile is too large" }
        }
    }.toByteArray()

const val MAX_IMPORT_BYTES = 2 * 1024 * 1024

// Reads at most [limit] bytes from `this`; anything beyond the limit is left unread.
// A 0-byte bulk read falls back to a single blocking byte read, so the loop cannot
// spin on a stream that keeps returning 0.
// Its JVM name differs from readProfileBytes(input, maxBytes) above, which has the same signature.
@Throws(IOException::class)
@JvmName("readProfileBytesUpTo")
internal fun InputStream.readProfileBytes(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (output.size() < limit) {
        val remaining = limit - output.size()
        // Capping each request at remaining means output never grows past limit.
        val read = read(buffer, 0, minOf(buffer.size, remaining))
        when {
            read < 0 -> break
            read == 0 -> {
                val single = read()
                if (single < 0) break
                output.write(single)
            }
            else -> output.write(buffer, 0, read)
        }
    }
    // Shorter than limit when the stream ends first; exactly limit bytes cannot show whether more
    // data followed.
    return output.toByteArray()
}

object ProfileSerializer : Serializer<Profile> {
    override val defaultValue: Profile = Profile()

    override suspend fun readFrom(input: InputStream): Profile {
        // Reading stops one byte past the limit, so any larger profile is rejected by the check
        // below as a CorruptionException.
        val bytes = input.readProfileBytes(MAX_PROFILE_BYTES + 1)
        return try {
            require(bytes.size <= MAX_PROFILE_BYTES) { "Stored profile is too large" }
            ProfileJson.decodeProfile(bytes)
        } catch (error: CorruptionException) {
            throw error
        } catch (error: UnsupportedProfileVersionException) {
            throw error
        } catch (error: Exception) {
            // Any other decode failure is reported to DataStore as corruption.
            throw CorruptionException("Bubble Night profile is corrupt or unsupported", error)
        }
    }

    override suspend fun writeTo(t: Profile, output: OutputStream) {
        output.write(ProfileJson.encodeProfile(t))
    }
}
