/*
 * Composes the cards laid over the game: the tutorial hint, the pause menu and the win or lose
 * result. Each reads UiModel or UiGame data and wires its buttons to handlers, many built from
 * callbacks by values such as TutorialCardFinish, GameOverlayNextLevel or
 * ResultOverlayPrimaryRestart. The pause and result cards sit in OverlayCard, which veils the
 * board and takes its touches, and use OverlayButton for secondary actions. Which buttons appear
 * depends on whether there is a result, whether the game was won, and the game's free, zen and
 * daily flags.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import java.text.NumberFormat
import pt.tiago.bubblenight.R

/** The tutorial card of step 0 (start and aim), 1 (swap) and 2 (match, then start for real). */
@Composable
internal fun TutorialCard(step: Int, preciseAim: Boolean, callbacks: UiCallbacks, modifier: Modifier) {
    // Step 0 picks its aim line by preciseAim; any step other than 0 or 1, including a negative
    // one, shows the match text.
    val lines = when (step) {
        0 -> listOf(R.string.tutorial_start, if (preciseAim) R.string.tutorial_aim_precise else R.string.tutorial_aim_drag)
        1 -> listOf(R.string.tutorial_swap)
        else -> listOf(R.string.tutorial_match)
    }
    Column(
        modifier
            .padding(8.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NightPalette.raised)
            .padding(12.dp)
    ) {
        lines.forEach { Text(stringResource(it), style = LabelStyle) }
        // Skip and start use the same finish handler; only the label changes once the step reaches
        // 2.
        TextButton(onClick = TutorialCardFinish(callbacks), modifier = Modifier.align(Alignment.End)) {
            Text(stringResource(if (step >= 2) R.string.action_start else R.string.tutorial_skip))
        }
    }
}

/** PAUSED: resume, restart, settings and exit, the next level once the game is over, and the save retry. */
@Composable
internal fun GameOverlay(
    state: UiModel,
    callbacks: UiCallbacks,
    onResume: () -> Unit,
    onRestart: () -> Unit,
    onOpenSettings: () -> Unit,
) {
    OverlayCard {
        Text(stringResource(R.string.pause_title), style = CardTitleStyle)
        // A pending save swaps the message text and adds a warning line and a retry-save button.
        Text(stringResource(if (state.canRetrySave) R.string.pause_in_level else R.string.pause_message), style = LabelStyle)
        if (state.canRetrySave) {
            Text(stringResource(R.string.pause_save_pending), style = LabelStyle, color = NightPalette.orange)
            OverlayButton(stringResource(R.string.retry_save), callbacks::onRetrySave)
        }
        Button(onClick = onResume, modifier = Modifier.fillMaxWidth()) { Text(stringResource(R.string.back_to_game)) }
        // The next-level button appears only once the game has a result.
        if (state.result != null) {
            OverlayButton(stringResource(R.string.action_next_level), GameOverlayNextLevel(callbacks))
        }
        OverlayButton(stringResource(R.string.action_restart), onRestart)
        OverlayButton(stringResource(R.string.menu_settings), onOpenSettings)
        OverlayButton(stringResource(R.string.action_exit_to_start), GameOverlayReturnToStart(callbacks))
    }
}

/** WON / LOST: the result, its primary action by outcome, then restart, map, daily, start and share. */
@Composable
internal fun ResultOverlay(state: UiModel, game: UiGame, callbacks: UiCallbacks) {
    // Nothing is drawn without a result.
    val result = state.result ?: return
    val won = state.screen == UiScreen.WON
    // A run counts as endless only for a free game that is neither zen nor daily; this picks the
    // new-run and next-wave labels.
    val endless = game.isFree && !game.zenMode && !game.dailyMode
    // The integer format groups digits by the default locale, e.g. 12345 shows as "12,345" in
    // English.
    val format = NumberFormat.getIntegerInstance()
    OverlayCard {
        Text(result.title, style = CardTitleStyle)
        Text(result.message, style = LabelStyle)
        // When showScore is false the unranked zen line replaces score and stars, and the share
        // button at the end is hidden too.
        if (result.showScore) {
            Text(stringResource(R.string.score_label), style = LabelStyle, color = NightPalette.muted)
            Text(stringResource(R.string.points_value, format.format(result.score)), style = CardTitleStyle)
            StarsText(result.stars)
        } else {
            Text(stringResource(R.string.mode_zen_unranked), style = LabelStyle, color = NightPalette.muted)
        }
        result.breakdown.forEach { line ->
            Row(Modifier.fillMaxWidth()) {
                Text(line.label, style = LabelStyle, modifier = Modifier.weight(1f))
                Text(format.format(line.points), style = LabelStyle)
            }
        }
        Text(stringResource(R.string.result_shots_used, result.shotsUsed), style = LabelStyle)
        if (result.newRecord) {
            Text(stringResource(R.string.new_record), style = LabelStyle, color = NightPalette.orange)
        } else if (result.previousBest > 0) {
            Text(stringResource(R.string.best, result.previousBest), style = LabelStyle)
        }
        Row(Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.result_difficulty_factor), style = LabelStyle, modifier = Modifier.weight(1f))
            Text(stringResource(result.difficulty.scoreFactor), style = LabelStyle)
        }
        result.orbitSummary?.let { Text(it, style = LabelStyle, color = NightPalette.green) }
        result.waveScore?.let {
            Text(stringResource(R.string.this_wave, it), style = LabelStyle)
            Text(stringResource(R.string.run_total, result.score), style = LabelStyle)
        }
        // A loss always restarts; a win with a following level moves on, labelled by mode; a win
        // without one opens the map, e.g. a won endless wave with hasNext gets the next-level
        // handler with the action_next_wave label.
        val (primary, label) = when {
            !won -> ResultOverlayPrimaryRestart(callbacks) to
                if (endless) R.string.action_new_run else R.string.action_try_again
            result.hasNext -> ResultOverlayPrimaryNextLevel(callbacks) to when {
                endless -> R.string.action_next_wave
                game.zenMode -> R.string.action_other_board
                else -> R.string.action_next_level
            }
            else -> ResultOverlayPrimaryOpenMap(callbacks) to R.string.action_orbit_map
        }
        Button(onClick = primary, modifier = Modifier.fillMaxWidth()) {
            // A non-empty primaryLabel from the result replaces the label picked above.
            Text(result.primaryLabel.ifEmpty { stringResource(label) })
        }
        if (won) OverlayButton(stringResource(R.string.action_restart), ResultOverlayRestart(callbacks))
        // The map button appears only for non-free games with a next level.
        if (!game.isFree && result.hasNext) OverlayButton(stringResource(R.string.action_map), ResultOverlayOpenMap(callbacks))
        if (game.dailyMode && !won) OverlayButton(stringResource(R.string.menu_daily), ResultOverlayOpenDaily(callbacks))
        OverlayButton(stringResource(R.string.action_back_to_start), ResultOverlayReturnToStart(callbacks))
        if (result.showScore) {
            OverlayButton(stringResource(R.string.action_share_result), ResultOverlayShareResult(callbacks))
        }
    }
}

@Composable
private fun OverlayButton(label: String, onClick: () -> Unit) {
    OutlinedButton(onClick = onClick, modifier = Modifier.fillMaxWidth()) { Text(label) }
}

/** A card over a veil that takes every touch, so nothing under it can be pressed. */
@Composable
private fun OverlayCard(content: @Composable ColumnScope.() -> Unit) {
    Box(
        Modifier
            .fillMaxSize()
            .background(NightPalette.background.copy(alpha = 0.85f))
            .pointerInput(Unit) {},
        contentAlignment = Alignment.Center,
    ) {
        // The scroll sits inside the clipped, coloured card, so a long result scrolls within the
        // rounded card while the veil stays fixed.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.safeDrawing)
                .padding(16.dp)
                .clip(RoundedCornerShape(20.dp))
                .background(NightPalette.raised)
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            content = content,
        )
    }
}
