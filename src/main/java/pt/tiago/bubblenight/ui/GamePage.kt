/*
 * Draws the in-game page from a UiModel and sends each player action through UiCallbacks. GamePage
 * decides whether precise aim is on, animates the first queued event, and stacks the HUD, board,
 * controls and legend in a column, with a pause or result overlay on top. The event's progress,
 * from 0 to 1, goes to GameBoard on every frame, and the finished event is reported back by its
 * id. GameHud, GameControls and BoardLegend keep no state of their own; they only read the game
 * and call back.
 */
package pt.tiago.bubblenight.ui

import android.view.accessibility.AccessibilityManager
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import pt.tiago.bubblenight.R

/**
 * GAME and FREE_GAME: HUD, board, controls and legend, with the pause overlay for PAUSED and the
 * result overlay for WON and LOST. The head of game.events plays, then onAnimationFinished.
 */
@Composable
internal fun GamePage(state: UiModel, callbacks: UiCallbacks) {
    // Without a game in the model the page draws nothing at all.
    val game = state.game ?: return
    val context = LocalContext.current
    // This starts false, is set from the system on the first effect run, and then follows the
    // listener.
    var touchExploration by remember { mutableStateOf(false) }
    // The effect is keyed on the context, so the listener is registered again only if the context
    // changes. Its result is built from the same manager and listener.
    DisposableEffect(context) {
        val accessibility = context.getSystemService(AccessibilityManager::class.java)
        touchExploration = accessibility?.isTouchExplorationEnabled == true
        val listener = AccessibilityManager.TouchExplorationStateChangeListener { touchExploration = it }
        accessibility?.addTouchExplorationStateChangeListener(listener)
        GamePageAccessibilityDisposer(accessibility, listener)
    }
    // When touch exploration is on, the arrow-and-shoot controls and the precise hint are shown
    // whatever the game setting says.
    val preciseAim = game.preciseAim || touchExploration
    val event = game.events.firstOrNull()
    // The Animatable is keyed on the event id, so each new event starts again from 0 instead of
    // staying at 1 from the last one.
    val progress = remember(event?.id) { Animatable(0f) }
    // The effect below can outlive a recomposition, and this makes sure it calls the newest
    // callbacks without restarting the animation.
    val callbackState = rememberUpdatedState(callbacks)
    if (event != null) {
        // A new head event changes the key and cancels this effect. The same happens when the
        // queue empties and this branch leaves composition. In both cases onAnimationFinished is
        // not sent for the dropped event.
        LaunchedEffect(event.id) {
            // Reduced motion plays a third of the time, with integer division: 900 ms becomes 300
            // ms and 1000 ms becomes 333 ms.
            val duration = if (state.reducedMotion) event.durationMillis / 3 else event.durationMillis
            progress.animateTo(1f, tween(duration, easing = LinearEasing))
            callbackState.value.onAnimationFinished(event.id)
        }
    }
    // The unused-shots label is filled only for a VICTORY event with positive points. For any
    // other event, or none, orEmpty leaves it blank.
    val labels = BoardLabels(
        next = stringResource(R.string.next_bubble_label),
        unusedShots = event?.takeIf { it.kind == UiEventKind.VICTORY && it.points > 0 }
            ?.let { stringResource(R.string.unused_shots_float, it.points) }.orEmpty(),
    )
    // The outer Box lets the overlays below cover the whole column.
    Box(Modifier.fillMaxSize()) {
        Column(
            Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            GameHud(state, game, callbacks)
            // weight(1f) gives the board area whatever height the HUD, controls and legend leave
            // free.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                // The 18 to 32 ratio is tried against the height first, so in a tall area the
                // board takes the full height and gets narrower to keep its shape.
                GameBoard(
                    game,
                    state.symbolsEnabled,
                    event,
                    progress.value,
                    labels,
                    callbacks,
                    Modifier.aspectRatio(18f / 32f, matchHeightConstraintsFirst = true),
                )
                // The tutorial card sits over the bottom of the board only while a tutorial step
                // is set.
                game.tutorialStep?.let { TutorialCard(it, preciseAim, callbacks, Modifier.align(Alignment.BottomCenter)) }
            }
            GameControls(game, preciseAim, callbacks)
            BoardLegend(game)
        }
        // Only PAUSED, WON and LOST add an overlay. Every other screen shows just the game.
        when (state.screen) {
            UiScreen.PAUSED -> GameOverlay(
                state,
                callbacks,
                GamePageResume(callbacks),
                GamePageRestart(callbacks),
                GamePageOpenSettings(callbacks),
            )
            UiScreen.WON, UiScreen.LOST -> ResultOverlay(state, game, callbacks)
            else -> Unit
        }
    }
}

/**
 * FlowRow is still experimental, hence the opt-in.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun GameHud(state: UiModel, game: UiGame, callbacks: UiCallbacks) {
    // stringResource is composable and the semantics block is not, so the label is read here
    // first.
    val pause = stringResource(R.string.cd_pause)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            // Empty parts are dropped before joining, so a missing title leaves no stray
            // separator: "3" and "" give "3".
            Text(
                listOf(game.levelLabel, game.title).filter(String::isNotEmpty).joinToString(" · "),
                style = CardTitleStyle,
            )
            // trim removes the leading or trailing space that would remain when one of the two
            // parts is empty.
            Text("${game.objectiveLabel} ${game.objectiveProgress}".trim(), style = LabelStyle, color = NightPalette.muted)
        }
        // The button shows only a pause glyph, so screen readers get the pause label instead.
        TextButton(onClick = callbacks::onPause, modifier = Modifier.semantics { contentDescription = pause }) {
            Text("Ⅱ", style = CardTitleStyle)
        }
    }
    FlowRow(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        val remaining = game.shotsRemaining
        // A null shotsRemaining means unlimited shots. The spoken text then uses the unlimited
        // string, and the visible text uses "∞".
        val shots = if (remaining != null) {
            stringResource(R.string.cd_shots_left, remaining, game.maxShots ?: 0)
        } else {
            stringResource(R.string.cd_unlimited_shots)
        }
        Text(
            if (remaining != null) "$remaining / ${game.maxShots}" else "∞",
            style = LabelStyle,
            modifier = Modifier.semantics { contentDescription = shots },
        )
        val pointsAndStreak = stringResource(R.string.cd_points_streak)
        Row(Modifier.semantics { contentDescription = pointsAndStreak }, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The score is grouped by locale, so 12345 reads "12,345" in English.
            Text(NumberFormat.getIntegerInstance().format(game.score), style = LabelStyle, color = NightPalette.strong)
            // The streak appears only once it is above zero.
            if (game.streak > 0) Text(stringResource(R.string.hud_streak, game.streak), style = LabelStyle, color = NightPalette.purple)
        }
        val threeStars = game.threeStarShots
        // With no three-star threshold, the star line is hidden completely.
        if (threeStars != null) {
            // The line counts the shots left before the current star level drops. For example,
            // with threeStarShots 5 and 2 shots used, three stars show 3. At two stars a missing
            // twoStarShots counts as 0. One star shows a fixed text, and any other value shows
            // nothing.
            val stars = when (game.starsPotential) {
                3 -> (threeStars - game.shotsUsed).let { pluralStringResource(R.plurals.hud_three_stars, it, it) }
                2 -> ((game.twoStarShots ?: 0) - game.shotsUsed).let { pluralStringResource(R.plurals.hud_two_stars, it, it) }
                1 -> stringResource(R.string.hud_one_star)
                else -> null
            }
            val possible = pluralStringResource(R.plurals.cd_stars_potential, game.starsPotential, game.starsPotential)
            if (stars != null) {
                Text(stars, style = LabelStyle, color = NightPalette.orange, modifier = Modifier.semantics { contentDescription = possible })
            }
        }
        if (game.danger) Text(stringResource(R.string.hud_danger), style = LabelStyle, color = NightPalette.pink)
        // The endless tag is shown only in free play that is neither zen nor daily. The record tag
        // needs a score strictly above the stored best.
        if (game.isFree && !game.zenMode && !game.dailyMode) {
            Text(stringResource(R.string.hud_endless), style = LabelStyle, color = NightPalette.muted)
            if (game.score > state.freeModeBest) {
                Text(stringResource(R.string.hud_record), style = LabelStyle, color = NightPalette.orange)
            }
        }
    }
}

/** Swap (short beside the preciseAim arrows and shoot); the swap goes to the other side when left-handed. */
@Composable
private fun GameControls(game: UiGame, preciseAim: Boolean, callbacks: UiCallbacks) {
    Text(
        stringResource(if (preciseAim) R.string.board_hint_precise else R.string.board_hint_drag),
        style = LabelStyle,
        color = NightPalette.muted,
    )
    // The target line appears only when the preview describes a target.
    game.preview.targetDescription?.let { Text(stringResource(R.string.board_target, it), style = LabelStyle) }
    val fineAim = stringResource(R.string.cd_fine_aim)
    Row(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Swap is kept as a composable lambda so the same button can go before or after the aim
        // row. Exactly one of the two calls below runs.
        val swap = @Composable {
            OutlinedButton(onClick = callbacks::onSwap) {
                Text(stringResource(if (preciseAim) R.string.swap_short else R.string.swap_bubbles))
            }
        }
        if (!game.leftHanded) swap()
        if (preciseAim) {
            Row(Modifier.semantics { contentDescription = fineAim }, verticalAlignment = Alignment.CenterVertically) {
                // Each arrow shifts the aim by AIM_STEP. The sign chooses the direction.
                TextButton(onClick = { callbacks.onPreciseAdjust(-AIM_STEP) }) { Text(stringResource(R.string.aim_left)) }
                // Shoot fires at the angle the preview shows right now, so fine aiming takes
                // effect only through the preview.
                Button(onClick = { callbacks.onShoot(game.preview.angleMilliDegrees) }) {
                    Text(stringResource(R.string.shoot))
                }
                TextButton(onClick = { callbacks.onPreciseAdjust(AIM_STEP) }) { Text(stringResource(R.string.aim_right)) }
            }
        }
        if (game.leftHanded) swap()
    }
}

/** One line per kind of bubble on the board with its count. */
@Composable
private fun BoardLegend(game: UiGame) {
    // The grouping lambda below is not composable, so it needs the plain resources instead of
    // stringResource.
    val resources = LocalContext.current.resources
    val pieces = stringResource(R.string.cd_board_pieces)
    // Bubbles are grouped by their description text, so two kinds with the same description share
    // one line. The lines follow the order in which each description first appears on the board.
    val lines = game.board.groupingBy { bubbleDescription(resources, it) }.eachCount()
        .map { (name, count) -> resources.getString(R.string.board_piece_line, name, count.toString()) }
    Column(Modifier.semantics { contentDescription = pieces }) {
        Text(stringResource(R.string.board_pieces_title), style = LabelStyle, color = NightPalette.muted)
        // All lines are joined into one text. An empty board gives an empty line under the title.
        Text(lines.joinToString("  ·  "), style = LabelStyle)
    }
}
