package pt.tiago.bubblenight.data

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream

private const val MAX_PROFILE_BYTES = 8 * 1024 * 1024

const val MAX_IMPORT_BYTES = 2 * 1024 * 1024

// Reads at most [limit] bytes from `this`; anything beyond the limit is left unread.
// A 0-byte bulk read falls back to a single blocking byte read, so the loop cannot
// spin on a stream that keeps returning 0.
@Throws(IOException::class)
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
