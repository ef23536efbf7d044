package pt.tiago.bubblenight.crash

import android.content.ContentValues
import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Writes the last crash report to the app's private storage and, in debuggable builds, also
 * keeps a copy in Downloads (or the app's external files dir on older Android versions).
 */
object CrashLog {
    private const val SUBDIR = "crashlogs"

    fun install(context: Context) {
        // The application context keeps the handler from holding on to an activity.
        val app = context.applicationContext
        val previous = Thread.getDefaultUncaughtExceptionHandler()
        // The handler chains to whatever was installed before, so normal crash handling still runs
        // after the report.
        Thread.setDefaultUncaughtExceptionHandler { t, e ->
            // The diagnostic hook must never mask the original crash or crash itself.
            runCatching { write(app, t, e) }
            previous?.uncaughtException(t, e)
        }
    }

    /** True if a report from an earlier crash is stored. */
    fun hasReport(context: Context) = File(context.filesDir, "diagnostics/last-crash.txt").isFile

    /** Contents of the stored crash report. */
    fun latestReport(context: Context): ByteArray = File(context.filesDir, "diagnostics/last-crash.txt").readBytes()

    private fun write(ctx: Context, thread: Thread, e: Throwable) {
        val now = Date()
        // Locale.US keeps the stamp in ASCII digits whatever the device language.
        val stamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(now)
        // The timestamped name gives each crash its own public copy, while the private copy is
        // overwritten.
        val name = "${ctx.packageName}-$stamp.txt"
        val trace = StringWriter().also { e.printStackTrace(PrintWriter(it)) }.toString()
        // A failed lookup or missing version name shows as "?" rather than stopping the report.
        val version = runCatching {
            ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
        }.getOrNull() ?: "?"
        val body = buildString {
            appendLine("app:     ${ctx.packageName} $version")
            appendLine("when:    ${SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.US).format(now)}")
            appendLine("android: ${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT}), ${Build.MANUFACTURER} ${Build.MODEL}")
            appendLine("thread:  ${thread.name}")
            appendLine()
            append(trace)
        }
        val bytes = body.toByteArray(Charsets.UTF_8)

        // The private copy is capped at 256 KiB.
        val reportFile = File(ctx.filesDir, "diagnostics/last-crash.txt")
        reportFile.parentFile?.mkdirs()
        // The cut is by byte count, so the end of a long trace is dropped.
        reportFile.writeBytes(bytes.copyOf(minOf(bytes.size, 256 * 1024)))

        // Only debuggable builds keep a copy outside the app's private storage.
        if ((ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        // API 29 and later write through MediaStore into Downloads/crashlogs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val values = ContentValues().apply {
                put(MediaStore.Downloads.DISPLAY_NAME, name)
                put(MediaStore.Downloads.MIME_TYPE, "text/plain")
                put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS + "/" + SUBDIR)
            }
            val resolver = ctx.contentResolver
            // If the insert returns null, no public copy is written.
            resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
                ?.let { uri -> resolver.openOutputStream(uri)?.use { it.write(bytes) } }
        } else {
            val dir = File(ctx.getExternalFilesDir(null), SUBDIR).also { it.mkdirs() }
            File(dir, name).writeBytes(bytes)
        }
    }
}
