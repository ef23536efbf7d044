/*
 * Builds a share intent for a scored result. It puts the level, difficulty, title and stats into a
 * text body, draws the same facts onto a PNG card in the cache, and trims older cards. The new
 * card is exposed through a FileProvider URI with a read grant. The model must hold a result whose
 * showScore is true.
 */
package pt.tiago.bubblenight

import android.content.ClipData
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import androidx.core.content.FileProvider
import java.io.File
import java.io.FileOutputStream
import java.text.NumberFormat
import java.util.UUID
import pt.tiago.bubblenight.ui.UiModel

object ResultShare {
    fun intent(context: Context, model: UiModel): Intent {
        // Both checks throw IllegalArgumentException before anything is drawn, so callers must
        // check first.
        val result = requireNotNull(model.result)
        require(result.showScore)
        val resources = context.resources
        val number = NumberFormat.getIntegerInstance().format(result.score)
        // A daily result is labelled by its date; otherwise the game's level label is used, or an
        // empty string if there is no game.
        val level = result.dailyDate?.let {
            resources.getString(R.string.label_daily_challenge_date, it)
        } ?: model.game?.levelLabel.orEmpty()
        val difficulty = resources.getString(result.difficulty.label)
        val shots = resources.getQuantityString(
            R.plurals.shots_count,
            result.shotsUsed,
            result.shotsUsed
        )
        // The number is grouped by the default locale, so a score of 1250 can appear as "1,250".
        val stats = listOf(
            resources.getString(R.string.points_value, number),
            resources.getQuantityString(
                R.plurals.stars_count,
                result.stars,
                result.stars
            ),
            shots
        ).joinToString(" · ")
        val body = buildString {
            append("Bubble Night · ")
            append(level)
            append(" · ")
            append(difficulty)
            append('\n')
            append(result.title)
            append('\n')
            append(stats)
        }

        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val directory = File(context.cacheDir, "shared-results")
        // A random name per call means an earlier shared URI is not overwritten while a receiver
        // may still read it.
        val output = File(directory, "result-${UUID.randomUUID()}.png")
        try {
            val canvas = Canvas(bitmap)
            canvas.drawColor(Color.rgb(26, 27, 38))
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                textAlign = Paint.Align.CENTER
                typeface = Typeface.create("sans-serif", Typeface.BOLD)
            }
            val textColor = Color.rgb(226, 232, 255)
            val accentColor = Color.rgb(187, 154, 247)

            // Shrinks the text in 2-pixel steps until it fits within 60 pixels of each edge or the
            // size is no longer above 20. For example, a title too wide at 44 is retried at 42, 40
            // and so on. Text still too wide is drawn anyway.
            fun line(text: String, y: Float, maxTextSize: Float, color: Int) {
                paint.textSize = maxTextSize
                paint.color = color
                while (paint.measureText(text) > WIDTH - 120f && paint.textSize > 20f) {
                    paint.textSize -= 2f
                }
                canvas.drawText(text, WIDTH / 2f, y, paint)
            }

            line("Bubble Night", 160f, 82f, accentColor)
            line(level, 265f, 42f, textColor)
            line(difficulty, 330f, 34f, accentColor)
            line(result.title, 420f, 44f, textColor)
            line(number, 555f, 100f, textColor)
            line(resources.getString(R.string.points_unit), 615f, 34f, textColor)
            if (result.stars > 0) {
                line("★".repeat(result.stars), 700f, 65f, Color.rgb(255, 158, 100))
            }
            line(
                resources.getString(R.string.share_footer, shots),
                820f,
                30f,
                accentColor,
            )

            // Throws IllegalStateException if the folder is missing and cannot be created.
            check(output.parentFile!!.isDirectory || output.parentFile!!.mkdirs())
            FileOutputStream(output).use { stream ->
                check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream))
            }
            // Keeps the new card plus the 31 most recently modified other PNGs. A null listing
            // skips the cleanup.
            directory.listFiles()
                ?.filter { it != output && it.extension == "png" }
                ?.sortedByDescending { it.lastModified() }
                ?.drop(31)
                ?.forEach { it.delete() }
        } finally {
            // Runs even when drawing or writing throws; from here on only the PNG on disk is used.
            bitmap.recycle()
        }

        // Throws IllegalArgumentException unless a provider with this authority covers the
        // shared-results cache folder.
        val uri = FileProvider.getUriForFile(
            context,
            "${context.packageName}.files",
            output,
        )
        return Intent(Intent.ACTION_SEND).apply {
            type = "image/png"
            putExtra(Intent.EXTRA_STREAM, uri)
            putExtra(Intent.EXTRA_TEXT, body)
            // The clipData lets the read-URI grant reach the stream URI.
            clipData = ClipData.newUri(context.contentResolver, "Bubble Night", uri)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        }
    }

    private const val WIDTH = 1080
    private const val HEIGHT = 900
}
