/*
 * Connects the Compose screen to the game view model and does the file and share work that needs
 * an Activity. The view model's UI state is collected into the Compose tree, and user callbacks go
 * back to the model. Callbacks for backup export, backup import, diagnostics and sharing instead
 * start a system picker or chooser. Each of those jobs runs in a lifecycle-scoped coroutine:
 * stream I/O runs on the IO dispatcher, and the result or failure goes back to the model through
 * reportMessage. Resume and pause tell the model when the app enters or leaves the foreground.
 */
package pt.tiago.bubblenight

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.activity.enableEdgeToEdge
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.view.WindowCompat
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.activity.ComponentActivity
import java.io.ByteArrayOutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import pt.tiago.bubblenight.crash.CrashLog
import pt.tiago.bubblenight.data.MAX_IMPORT_BYTES
import pt.tiago.bubblenight.game.GameViewModel
import pt.tiago.bubblenight.ui.BubbleNightApp
import pt.tiago.bubblenight.ui.UiCallbacks
import pt.tiago.bubblenight.ui.UiScreen

/**
 * Single activity that hosts the Compose UI and forwards back presses, document pickers and lifecycle events to the view model.
 */
class MainActivity : ComponentActivity() {
    /**
     * Resolved lazily on first use, so the provider is only queried once the activity exists. The
     * same view model instance is returned after configuration changes.
     */
    private val model: GameViewModel by lazy {
        ViewModelProvider(this)[GameViewModel::class.java]
    }

    /**
     * The launchers are registered during construction, because registration has to happen before
     * the activity is started. A null Uri means the user closed the picker, so nothing happens.
     */
    private val exportDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/json")
    ) { destination ->
        if (destination != null) {
            exportTo(destination)
        }
    }

    private val importDocument = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { source ->
        if (source != null) {
            importFrom(source)
        }
    }

    private val diagnosticDocument = registerForActivityResult(
        ActivityResultContracts.CreateDocument("text/plain")
    ) { destination ->
        if (destination != null) {
            // The work is tied to lifecycleScope, so it is cancelled if the activity is destroyed
            // before the write finishes.
            lifecycleScope.launch {
                try {
                    withContext(Dispatchers.IO) {
                        val report = CrashLog.latestReport(this@MainActivity)
                        // Mode "wt" truncates an existing file, so a shorter report does not leave
                        // old trailing bytes. A null stream is turned into an exception so it is
                        // reported like any other failure.
                        contentResolver.openOutputStream(destination, "wt")?.use { stream ->
                            stream.write(report)
                        } ?: throw IllegalStateException(getString(R.string.error_open_destination))
                    }
                    model.reportMessage(getString(R.string.diagnostics_saved))
                } catch (cancelled: CancellationException) {
                    // Cancellation is rethrown so the coroutine stops rather than showing a
                    // failure message.
                    throw cancelled
                } catch (problem: Exception) {
                    model.reportMessage(
                        getString(
                            R.string.diagnostics_failed,
                            problem.message.orEmpty()
                        )
                    )
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Draw behind the status and navigation bars.
        enableEdgeToEdge()
        WindowCompat.getInsetsController(window, window.decorView).isAppearanceLightNavigationBars =
            false

        // Every callback not overridden here is delegated to the model. The overrides are the ones
        // that need activity resources such as launchers, intents or strings.
        val callbacks = object : UiCallbacks by model {
            override fun onExportBackup() =
                exportDocument.launch("bubble-night-progress.bubblenight.json")

            // Plain text and generic binary types are accepted as well as JSON, so backup files
            // labelled with a different type can still be picked.
            override fun onImportBackup() = importDocument.launch(
                arrayOf("application/json", "text/plain", "application/octet-stream")
            )

            override fun onResumeFreeGame() = model.resumeFree()

            override fun onShareResult() {
                shareResult()
            }

            override fun onExportDiagnostics() {
                // Checking first avoids making the user create an empty destination file when
                // there is no report to save.
                if (CrashLog.hasReport(this@MainActivity)) {
                    diagnosticDocument.launch("bubble-night-diagnostics.txt")
                } else {
                    model.reportMessage(getString(R.string.no_error_recorded))
                }
            }
        }

        setContent {
            val state = model.ui.collectAsStateWithLifecycle()
            // On the START screen the handler is disabled, so back falls through to the default
            // system behaviour.
            BackHandler(enabled = state.value.screen != UiScreen.START) { model.onBack() }
            BubbleNightApp(state.value, callbacks)
        }
    }

    override fun onResume() {
        super.onResume()
        model.onForeground()
    }

    override fun onPause() {
        model.onBackground()
        super.onPause()
    }

    /**
     * The UI state is captured before pending saves are flushed. The intent is then built on the
     * IO dispatcher, and only the chooser launch happens back on the main thread.
     */
    private fun shareResult() = lifecycleScope.launch {
        try {
            val snapshot = model.ui.value
            model.flushPendingSaves()
            val intent = withContext(Dispatchers.IO) {
                ResultShare.intent(this@MainActivity, snapshot)
            }
            startActivity(Intent.createChooser(intent, getString(R.string.action_share_result)))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            model.reportMessage(getString(R.string.share_failed, problem.message.orEmpty()))
        }
    }

    private fun exportTo(destination: Uri) = lifecycleScope.launch {
        try {
            // The payload is produced in the calling context; only the stream write moves to the
            // IO dispatcher.
            val payload = model.exportPayload()
            withContext(Dispatchers.IO) {
                contentResolver.openOutputStream(destination, "wt")?.use { stream ->
                    stream.write(payload)
                    stream.flush()
                } ?: throw IllegalStateException(getString(R.string.error_open_destination))
            }
            model.reportMessage(getString(R.string.backup_saved))
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            model.reportMessage(
                getString(R.string.export_failed, problem.message.orEmpty())
            )
        }
    }

    private fun importFrom(source: Uri) = lifecycleScope.launch {
        try {
            val encoded = withContext(Dispatchers.IO) {
                contentResolver.openInputStream(source)?.use { stream ->
                    val buffered = ByteArrayOutputStream()
                    // The stream is read in 8 KiB chunks so the size limit can be enforced while
                    // reading, not after loading the whole file.
                    val chunk = ByteArray(8 * 1024)
                    while (true) {
                        val bytesRead = stream.read(chunk)
                        if (bytesRead < 0) break
                        // Backups larger than 2 MiB are rejected.
                        if (buffered.size() + bytesRead > MAX_IMPORT_BYTES) {
                            // The check runs before the chunk is appended, so the buffer never
                            // grows past the limit. A file of exactly MAX_IMPORT_BYTES is still
                            // accepted because the comparison is strict.
                            throw IllegalArgumentException(getString(R.string.backup_too_large))
                        }
                        buffered.write(chunk, 0, bytesRead)
                    }
                    buffered.toByteArray()
                } ?: throw IllegalStateException(getString(R.string.error_open_file))
            }
            // Only complete, size-checked bytes reach the model. Read and parse failures both end
            // in the import_failed message.
            model.importPayload(encoded)
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (problem: Exception) {
            model.reportMessage(
                getString(R.string.import_failed, problem.message.orEmpty())
            )
        }
    }
}
