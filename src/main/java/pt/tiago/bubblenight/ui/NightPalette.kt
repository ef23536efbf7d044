/*
 * Shared dark theme colors as fixed ARGB values, all fully opaque, named by role such as
 * background, surface, text, accent and line.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.ui.graphics.Color

internal object NightPalette {
    val background = Color(0xFF1A1B26)
    val surface = Color(0xFF24283B)
    val raised = Color(0xFF292E42)
    val text = Color(0xFFC0CAF5)
    val strong = Color(0xFFE2E8FF)
    val muted = Color(0xFF8C94BE)
    val accent = Color(0xFF7AA2F7)
    val purple = Color(0xFFBB9AF7)
    val green = Color(0xFF9ECE6A)
    val orange = Color(0xFFFF9E64)
    val pink = Color(0xFFF7768E)
    val cyan = Color(0xFF7DCFFF)
    val line = Color(0xFF414868)
    val onAccent = Color(0xFF16161E)
}
