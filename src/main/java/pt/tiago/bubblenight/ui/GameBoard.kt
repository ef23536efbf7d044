/*
 * Draws the play field on a Canvas scaled so the board spans 18 units across, with positions given
 * in HexGrid units. Each frame paints the background and danger line, the bubbles of the board
 * picked by the current animation event, then that event's overlay: the aim preview when idle, the
 * flying shot, fading matches or falling drops with a points label, or the end-of-game tint. The
 * launcher ring, current and next bubbles and the next label are painted last. Touch runs through
 * gameBoardPointerInput inside a pointerInput keyed on Unit, which reads updated-state holders for
 * the game, input flag and callbacks; accessibility gets a board description and three aim actions
 * that call onPreciseAdjust. The private helpers map colours to the palette, draw bubbles and
 * labels, and place the shot along its trajectory.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.CustomAccessibilityAction
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.customActions
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.sp
import kotlin.math.hypot
import pt.tiago.bubblenight.R
import pt.tiago.bubblenight.core.geometry.HexGrid
import pt.tiago.bubblenight.core.model.Cell

/**
 * The 18 x 32 board in HexGrid units: bubbles, danger line, aim guide, launcher and the event
 * playing at progress 0..1. Dragging aims and releasing shoots through gameBoardPointerInput.
 */
@Composable
internal fun GameBoard(
    game: UiGame,
    symbolsEnabled: Boolean,
    event: UiAnimationEvent?,
    progress: Float,
    labels: BoardLabels,
    callbacks: UiCallbacks,
    modifier: Modifier,
) {
    // Resources are taken from the context for boardStateDescription, which is a plain function
    // and cannot call stringResource.
    val resources = LocalContext.current.resources
    // pointerInput(Unit) starts its gesture loop once and never restarts it, so the loop reads
    // these State holders to see the current flag, callbacks and game; plain values would stay
    // those of the first composition.
    val enabledState = rememberUpdatedState(game.inputEnabled)
    val callbackState = rememberUpdatedState(callbacks)
    val latestGame = rememberUpdatedState(game)
    val measurer = rememberTextMeasurer()
    val description = boardStateDescription(resources, game)
    val aimLeft = stringResource(R.string.a11y_aim_left)
    val aimRight = stringResource(R.string.a11y_aim_right)
    val fineAim = stringResource(R.string.a11y_fine_aim)
    Canvas(
        modifier
            .semantics {
                contentDescription = description
                // Each action reports itself handled by returning true; left and right move the
                // aim by one AIM_STEP either way, and fine aim only adds FINE_AIM_STEP in the
                // positive direction.
                customActions = listOf(
                    CustomAccessibilityAction(aimLeft) { callbacks.onPreciseAdjust(-AIM_STEP); true },
                    CustomAccessibilityAction(aimRight) { callbacks.onPreciseAdjust(AIM_STEP); true },
                    CustomAccessibilityAction(fineAim) { callbacks.onPreciseAdjust(FINE_AIM_STEP); true },
                )
            }
            .pointerInput(Unit) {
                awaitEachGesture { gameBoardPointerInput(enabledState, callbackState, latestGame) }
            }
    ) {
        // The width fixes the scale, e.g. a 1080px canvas gives 60px per unit and a bubble radius
        // of 57px.
        val unit = size.width / 18f
        // at scales a UiPoint, while cell converts a bubble's row and column through
        // HexGrid.center and turns the Double result into pixel floats.
        fun at(point: UiPoint) = Offset(point.x * unit, point.y * unit)
        fun cell(bubble: UiBubble) = HexGrid.center(Cell(bubble.row, bubble.column))
            .let { Offset(it.x.toFloat() * unit, it.y.toFloat() * unit) }
        val radius = unit * 0.95f
        drawRect(NightPalette.surface)
        // The danger line is given in units; while danger is set it is drawn opaque and thicker,
        // at 0.25 instead of 0.08 units.
        val dangerY = game.dangerLine * unit
        drawLine(
            NightPalette.pink.copy(alpha = if (game.danger) 1f else 0.35f),
            Offset(0f, dangerY),
            Offset(size.width, dangerY),
            strokeWidth = unit * if (game.danger) 0.25f else 0.08f,
        )
        // With no event or a BOUNCE the live board is drawn; a SHOT draws event.before, so the
        // fired bubble is not already sitting in place while it flies; every other event draws
        // event.after, and the branch below draws the affected bubbles over it.
        val board = when (event?.kind) {
            null, UiEventKind.BOUNCE -> game.board
            UiEventKind.SHOT -> event.before
            else -> event.after
        }
        board.forEach { drawBubble(it, cell(it), radius, symbolsEnabled, measurer) }
        when (event?.kind) {
            null -> {
                val points = game.preview.points
                // At least two points are needed for a line; the dash is 0.5 units on and 0.4 off.
                if (points.size >= 2) {
                    val path = Path().apply {
                        moveTo(points[0].x * unit, points[0].y * unit)
                        points.drop(1).forEach { lineTo(it.x * unit, it.y * unit) }
                    }
                    drawPath(
                        path,
                        NightPalette.accent.copy(alpha = 0.7f),
                        style = Stroke(
                            unit * 0.12f,
                            pathEffect = PathEffect.dashPathEffect(floatArrayOf(unit * 0.5f, unit * 0.4f)),
                        ),
                    )
                }
                game.preview.destination?.let {
                    drawCircle(NightPalette.strong, radius, at(it), style = Stroke(unit * 0.12f))
                }
                // The rejection text is anchored at (9, 26.5), just above the launcher at (9, 29).
                game.preview.rejectionLabel?.let {
                    drawLabel(measurer, it, at(UiPoint(9f, 26.5f)), NightPalette.pink)
                }
            }
            // The shot bubble is placed at the progress fraction of the trajectory's length by
            // along.
            UiEventKind.SHOT -> event.bubble?.let {
                drawBubble(it, at(along(event.trajectory, progress)), radius, symbolsEnabled, measurer)
            }
            UiEventKind.MATCH, UiEventKind.DROP -> {
                event.affected.forEach {
                    // Over the event, dropped bubbles fall 10 units and matched ones grow to 1.4
                    // times their radius, both fading out; at progress 0.5 a drop sits 5 units
                    // lower, a match is 1.2 times larger, and alpha is 0.5.
                    val fall = if (event.kind == UiEventKind.DROP) unit * 10f * progress else 0f
                    val grow = if (event.kind == UiEventKind.MATCH) 1f + 0.4f * progress else 1f
                    drawBubble(it, cell(it) + Offset(0f, fall), radius * grow, symbolsEnabled, measurer, 1f - progress)
                }
                // The emptiness check also keeps reduce from throwing on an empty list; the label
                // sits at the mean of the affected cell centres, e.g. "+120 ×2" when the
                // multiplier is above 1.
                if (event.points > 0 && event.affected.isNotEmpty()) {
                    val centre = event.affected.map(::cell).reduce { a, b -> a + b } / event.affected.size.toFloat()
                    val text = if (event.multiplier > 1) "+${event.points} ×${event.multiplier}" else "+${event.points}"
                    drawLabel(measurer, text, centre, NightPalette.strong)
                }
            }
            UiEventKind.VICTORY, UiEventKind.DEFEAT -> {
                val victory = event.kind == UiEventKind.VICTORY
                // The whole board is tinted green or pink, its alpha rising from 0 to 0.25 with
                // progress.
                drawRect((if (victory) NightPalette.green else NightPalette.pink).copy(alpha = 0.25f * progress))
                if (victory && labels.unusedShots.isNotEmpty()) {
                    drawLabel(measurer, labels.unusedShots, at(UiPoint(9f, 26.5f)), NightPalette.orange)
                }
            }
            UiEventKind.BOUNCE -> Unit
        }
        // The launcher is drawn after the event overlay, so the ring and bubbles stay above the
        // end tint; the next bubble is smaller, at 0.7 units.
        drawCircle(NightPalette.line, unit * 1.3f, at(UiPoint(9f, 29f)), style = Stroke(unit * 0.15f))
        game.currentBubble?.let { drawBubble(it, at(UiPoint(9f, 29f)), radius, symbolsEnabled, measurer) }
        game.nextBubble?.let { drawBubble(it, at(UiPoint(12.5f, 29.6f)), unit * 0.7f, symbolsEnabled, measurer) }
        drawLabel(measurer, labels.next, at(UiPoint(12.5f, 31.2f)), NightPalette.muted)
    }
}

/** Aim change of the arrows and the aim actions: one degree. */
internal const val AIM_STEP = 1_000

/** Aim change of the fine aim action: a tenth of a degree. */
private const val FINE_AIM_STEP = 100

/**
 * Each colour gets its own shape, drawn on the bubble only when symbolsEnabled is set.
 */
private val symbols = mapOf(
    UiBubbleColor.BLUE to "●",
    UiBubbleColor.PURPLE to "■",
    UiBubbleColor.GREEN to "▲",
    UiBubbleColor.ORANGE to "◆",
    UiBubbleColor.PINK to "✚",
    UiBubbleColor.CYAN to "○",
)

/**
 * A colour bubble with no colour falls back to the muted grey.
 */
private fun colourOf(color: UiBubbleColor?): Color = when (color) {
    null -> NightPalette.muted
    UiBubbleColor.BLUE -> NightPalette.accent
    UiBubbleColor.PURPLE -> NightPalette.purple
    UiBubbleColor.GREEN -> NightPalette.green
    UiBubbleColor.ORANGE -> NightPalette.orange
    UiBubbleColor.PINK -> NightPalette.pink
    UiBubbleColor.CYAN -> NightPalette.cyan
}

/** A ROCK is a grey disc with a ring, a STAR a light disc with ★, a colour its disc and symbol. */
private fun DrawScope.drawBubble(
    bubble: UiBubble,
    centre: Offset,
    radius: Float,
    symbolsEnabled: Boolean,
    measurer: TextMeasurer,
    alpha: Float = 1f,
) {
    val fill = when (bubble.kind) {
        UiBubbleKind.ROCK -> NightPalette.line
        UiBubbleKind.STAR -> NightPalette.strong
        UiBubbleKind.COLOR -> colourOf(bubble.color)
    }
    drawCircle(fill, radius, centre, alpha)
    // The ROCK branch draws its ring as a side effect and yields null, so rocks get no text glyph.
    val symbol = when (bubble.kind) {
        UiBubbleKind.ROCK -> {
            drawCircle(NightPalette.muted, radius * 0.6f, centre, alpha, Stroke(radius * 0.15f))
            null
        }
        UiBubbleKind.STAR -> "★"
        // A colour missing from symbols, or symbols switched off, yields null and no glyph.
        UiBubbleKind.COLOR -> symbols[bubble.color]?.takeIf { symbolsEnabled }
    }
    if (symbol != null) {
        val colour = if (bubble.kind == UiBubbleKind.STAR) NightPalette.orange else NightPalette.onAccent
        // The font size follows the radius in pixels, so glyphs scale with the board and grow
        // along with matched bubbles.
        val layout = measurer.measure(symbol, TextStyle(color = colour, fontSize = radius.toSp()))
        // Subtracting half the measured size centres the glyph on the bubble's centre.
        drawText(
            layout,
            topLeft = centre - Offset(layout.size.width / 2f, layout.size.height / 2f),
            alpha = alpha,
        )
    }
}

/** A label centred on the anchor, kept inside the board by floatingLabelPosition. */
private fun DrawScope.drawLabel(measurer: TextMeasurer, text: String, anchor: Offset, colour: Color) {
    val layout = measurer.measure(text, TextStyle(color = colour, fontSize = 14.sp, fontWeight = FontWeight.Bold))
    val width = layout.size.width.toFloat()
    // Only the horizontal position is passed through floatingLabelPosition; the label is centred
    // vertically on the anchor without any clamping.
    val x = floatingLabelPosition(anchor.x - width / 2f, size.width, width)
    drawText(layout, topLeft = Offset(x, anchor.y - layout.size.height / 2f))
}

/** The point at fraction 0..1 of the polyline's length; the launcher for an empty path. */
private fun along(path: List<UiPoint>, fraction: Float): UiPoint {
    // Segment lengths are summed and scaled by the fraction, e.g. path (0,0)→(3,4)→(3,10) has
    // lengths 5 and 6; at 0.5 the target is 5.5, which passes the first segment and lands 0.5/6
    // along the second at (3, 4.5).
    val lengths = path.zipWithNext { a, b -> hypot(b.x - a.x, b.y - a.y) }
    var remaining = lengths.sum() * fraction
    lengths.forEachIndexed { index, length ->
        if (remaining <= length && length > 0f) {
            val a = path[index]
            val b = path[index + 1]
            val t = remaining / length
            return UiPoint(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t)
        }
        remaining -= length
    }
    // A fraction past the end or only zero-length segments returns the last point; an empty path
    // returns the launcher position used when drawing.
    return path.lastOrNull() ?: UiPoint(9f, 29f)
}
