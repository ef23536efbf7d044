/*
 * Composes the campaign screens: the orbit map with its list of levels, the preparation page for a
 * chosen level and the daily challenge page. Each reads its own slice of UiModel (orbit,
 * preparation, the daily fields) and turns taps into UiCallbacks calls such as onOrbitChanged,
 * onSelectLevel, onDifficultyChanged, onStartLevel and onStartDaily, holding no state of its own.
 * The map and preparation pages are built on ScreenColumn with a back action; the preparation page
 * composes nothing while its data is null. OrbitSwitcher is shared and only reports a step of -1
 * or +1, leaving the choice of orbit to the callback.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pt.tiago.bubblenight.R

/** The ‹ and › arrows around the orbit's name, calling onOrbitChanged(-1 / +1). */
@Composable
internal fun OrbitSwitcher(name: String, callbacks: UiCallbacks) {
    // The descriptions are read here because stringResource is composable and cannot be called
    // inside the semantics lambda.
    val previous = stringResource(R.string.cd_previous_orbit)
    val next = stringResource(R.string.cd_next_orbit)
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        TextButton(
            onClick = { callbacks.onOrbitChanged(-1) },
            modifier = Modifier.semantics { contentDescription = previous },
        ) { Text("‹", style = CardTitleStyle) }
        // The name takes all spare width, which pushes the two arrows to the row's edges.
        Text(name, style = CardTitleStyle, modifier = Modifier.weight(1f))
        TextButton(
            onClick = { callbacks.onOrbitChanged(1) },
            modifier = Modifier.semantics { contentDescription = next },
        ) { Text("›", style = CardTitleStyle) }
    }
}

@Composable
internal fun MapScreen(state: UiModel, callbacks: UiCallbacks) {
    // The orbit may be null; the switcher is still shown with an empty name so the player can step
    // to another orbit.
    val orbit = state.orbit
    ScreenColumn(null, callbacks::onBack) {
        OrbitSwitcher(orbit?.name.orEmpty(), callbacks)
        if (orbit == null) {
            Text(stringResource(R.string.map_unavailable), style = LabelStyle)
            // Returning from the content lambda stops the column after the switcher and the
            // unavailable message.
            return@ScreenColumn
        }
        // Using >= means a completed count at or above the total counts as complete, e.g. 12 of 12
        // shows map_orbit_complete instead of the progress line.
        val complete = orbit.completed >= orbit.total
        Text(
            if (complete) {
                stringResource(R.string.map_orbit_complete)
            } else {
                stringResource(R.string.progress_completed_of, orbit.completed, orbit.total)
            },
            style = LabelStyle,
            color = NightPalette.muted,
        )
        // Once the orbit is complete, the extra line tells whether any node still has fewer than
        // three stars.
        if (complete) {
            Text(
                stringResource(
                    if (orbit.nodes.all { it.stars >= 3 }) R.string.map_no_unfinished else R.string.map_unfinished_stars
                ),
                style = LabelStyle,
                color = NightPalette.muted,
            )
        }
        // The art is chosen from state.orbitNumber, not from the orbit object, and drawn into a
        // fixed 160dp strip.
        Canvas(Modifier.fillMaxWidth().height(160.dp)) { drawOrbitArt(orbitArt(state.orbitNumber)) }
        orbit.nodes.forEach { node -> LevelNode(node, callbacks) }
    }
}

@Composable
private fun LevelNode(node: UiLevelNode, callbacks: UiCallbacks) {
    // Locked rows are still clickable below, so onSelectLevel receives the id of a locked level
    // too.
    val locked = node.state == UiLevelNode.NodeState.LOCKED
    // A non-null accessibleLabel replaces the built description; otherwise only locked and
    // not-locked are told apart, e.g. locked level 4 reads cd_level_locked with 4, and current,
    // available and completed all use cd_level_available.
    val description = node.accessibleLabel ?: stringResource(
        if (locked) R.string.cd_level_locked else R.string.cd_level_available,
        node.number,
    )
    val colour = when (node.state) {
        UiLevelNode.NodeState.CURRENT -> NightPalette.accent
        UiLevelNode.NodeState.AVAILABLE -> NightPalette.text
        UiLevelNode.NodeState.LOCKED -> NightPalette.muted
        UiLevelNode.NodeState.COMPLETED -> NightPalette.green
    }
    // Only the CURRENT node gets the raised background; the colour chosen above marks the other
    // states.
    Row(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(if (node.state == UiLevelNode.NodeState.CURRENT) NightPalette.raised else NightPalette.surface)
            .clickable { callbacks.onSelectLevel(node.id) }
            .semantics { contentDescription = description }
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Text("${node.number}", style = CardTitleStyle, color = colour)
        // CURRENT and AVAILABLE share the map_play_level text through the else branch.
        Text(
            stringResource(
                when (node.state) {
                    UiLevelNode.NodeState.LOCKED -> R.string.map_locked
                    UiLevelNode.NodeState.COMPLETED -> R.string.progress_completed
                    else -> R.string.map_play_level
                }
            ),
            style = LabelStyle,
            color = colour,
            modifier = Modifier.weight(1f),
        )
        // Stars are shown only for completed nodes.
        if (node.state == UiLevelNode.NodeState.COMPLETED) StarsText(node.stars)
    }
}

@Composable
internal fun PreparationScreen(state: UiModel, callbacks: UiCallbacks) {
    // Returning before ScreenColumn means no header or back button is composed while preparation
    // is null.
    val preparation = state.preparation ?: return
    ScreenColumn(stringResource(R.string.prep_title), callbacks::onBack) {
        Text(preparation.levelLabel, style = LabelStyle, color = NightPalette.muted)
        Text(preparation.title, style = CardTitleStyle)
        Text(stringResource(R.string.prep_objective), style = LabelStyle, color = NightPalette.muted)
        Text(preparation.objective, style = LabelStyle)
        // The how-to-play heading and text are hidden together when the instruction is empty.
        if (preparation.instruction.isNotEmpty()) {
            Text(stringResource(R.string.prep_how_to_play), style = LabelStyle, color = NightPalette.muted)
            Text(preparation.instruction, style = LabelStyle)
        }
        if (preparation.newTips.isNotEmpty()) {
            Text(stringResource(R.string.prep_new), style = CardTitleStyle, color = NightPalette.orange)
            preparation.newTips.forEach { tip ->
                Column {
                    Text(
                        when (tip.piece) {
                            UiBubbleKind.ROCK -> "● "
                            UiBubbleKind.STAR -> "★ "
                            UiBubbleKind.COLOR -> "◉ "
                            null -> ""
                        } + tip.title,
                        style = CardTitleStyle,
                    )
                    Text(tip.text, style = LabelStyle)
                }
            }
        }
        Text(stringResource(R.string.prep_difficulty), style = LabelStyle, color = NightPalette.muted)
        // Each difficulty becomes a card; tapping one reports it through onDifficultyChanged and
        // the tick follows preparation.difficulty on the next model.
        UiDifficulty.entries.forEach { difficulty ->
            val selected = difficulty == preparation.difficulty
            val selectedDescription = stringResource(R.string.cd_difficulty_selected)
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (selected) NightPalette.raised else NightPalette.surface)
                    .clickable { callbacks.onDifficultyChanged(difficulty) }
                    .padding(16.dp)
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(stringResource(difficulty.label), style = CardTitleStyle, modifier = Modifier.weight(1f))
                    if (selected) {
                        Text(
                            "✓",
                            color = NightPalette.green,
                            modifier = Modifier.semantics { contentDescription = selectedDescription },
                        )
                    }
                }
                Text(stringResource(difficulty.summary), style = LabelStyle)
                Text(stringResource(difficulty.scoreFactor), style = LabelStyle, color = NightPalette.muted)
                Text(stringResource(difficulty.aimGuide), style = LabelStyle, color = NightPalette.muted)
            }
        }
        // The shot count is passed both as the plural quantity and as the format argument.
        Text(pluralStringResource(R.plurals.shots_count, preparation.shots, preparation.shots), style = CardTitleStyle)
        // Three rows: the three-star and two-star shot limits, and one star fixed at 0 so it
        // always reads prep_star_finish; any limit of 0 or less falls back to the same text, while
        // e.g. threeStarShots 12 gives "★★★ " plus prep_star_within for 12.
        listOf("★★★ " to preparation.threeStarShots, "★★ " to preparation.twoStarShots, "★ " to 0)
            .forEach { (stars, within) ->
                Text(
                    stars + if (within > 0) {
                        pluralStringResource(R.plurals.prep_star_within, within, within)
                    } else {
                        stringResource(R.string.prep_star_finish)
                    },
                    style = LabelStyle,
                )
            }
        Text(stringResource(R.string.prep_your_best), style = LabelStyle, color = NightPalette.muted)
        // Best stars go through StarsText, so a stored value outside 0..3 is clamped for display.
        StarsText(preparation.bestStars)
        Text(stringResource(R.string.prep_best_points, preparation.bestScore), style = LabelStyle)
        Button(onClick = callbacks::onStartLevel, modifier = Modifier.fillMaxWidth()) {
            Text(stringResource(R.string.prep_start))
        }
    }
}

@Composable
internal fun DailyScreen(state: UiModel, callbacks: UiCallbacks) {
    ScreenColumn(stringResource(R.string.menu_daily), callbacks::onBack) {
        Text(stringResource(R.string.daily_today, state.dailyDate), style = CardTitleStyle)
        Text(stringResource(R.string.label_level, state.dailyLevelNumber), style = LabelStyle)
        Text(stringResource(R.string.daily_intro), style = LabelStyle)
        // A difficulty with no entry in the maps shows 0 stars and 0 points, since missing keys
        // fall back to 0 and 0L.
        UiDifficulty.entries.forEach { difficulty ->
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                Text(stringResource(difficulty.label), style = LabelStyle, modifier = Modifier.weight(1f))
                Text(
                    stringResource(
                        R.string.daily_best,
                        state.dailyBestStars[difficulty] ?: 0,
                        state.dailyBestScores[difficulty] ?: 0L,
                    ),
                    style = LabelStyle,
                    color = NightPalette.muted,
                )
            }
        }
        Button(onClick = callbacks::onStartDaily, modifier = Modifier.fillMaxWidth()) {
            Text(
                stringResource(
                    when {
                        // Resume takes priority; otherwise any stars for the currently selected
                        // state.difficulty turn the label into replay. All three labels trigger
                        // the same onStartDaily.
                        state.dailyCanResume -> R.string.daily_resume
                        (state.dailyBestStars[state.difficulty] ?: 0) > 0 -> R.string.daily_replay
                        else -> R.string.daily_play
                    }
                )
            )
        }
        Text(stringResource(R.string.daily_footer), style = LabelStyle, color = NightPalette.muted)
    }
}
