/*
 * Builds the start menu, settings, difficulty choice, statistics and credits screens from a
 * UiModel. Each screen puts its content in ScreenColumn with a title and a back action, and sends
 * the user's choices only through UiCallbacks. Settings and difficulty rows are whole-row toggles
 * and selections, so the Switch and RadioButton only show the state. The screens keep no state;
 * what they show comes entirely from the model on each recomposition.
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
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pt.tiago.bubblenight.R

@Composable
internal fun StartScreen(state: UiModel, callbacks: UiCallbacks) {
    // The start screen passes no title and no back action to ScreenColumn.
    ScreenColumn(title = null, onBack = null) {
        Text(stringResource(R.string.app_name), style = CardTitleStyle)
        Text(stringResource(R.string.home_tagline), style = LabelStyle, color = NightPalette.muted)
        // The label is read outside the semantics block because stringResource cannot be called
        // inside it.
        val openMap = stringResource(R.string.cd_open_orbit_map)
        // The art is clickable as a button and opens the map, the same as the map buttons below.
        // What it draws depends on the orbit number.
        Canvas(
            Modifier.fillMaxWidth().height(180.dp)
                .clickable(role = Role.Button, onClick = callbacks::onOpenMap)
                .semantics { contentDescription = openMap },
        ) { drawOrbitArt(orbitArt(state.orbitNumber)) }
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(NightPalette.raised)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // On the first run the card offers only the start button and a hint. Later runs show
            // the current level, its orbit, continue and map.
            if (state.firstRun) {
                Button(onClick = callbacks::onOpenMap, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.home_start_adventure))
                }
                Text(stringResource(R.string.home_first_level_hint), style = LabelStyle)
            } else {
                Text(state.currentLevelLabel, style = CardTitleStyle)
                Text(state.currentOrbitName, style = LabelStyle, color = NightPalette.muted)
                Button(onClick = callbacks::onContinue, modifier = Modifier.fillMaxWidth()) {
                    // Both labels lead to onContinue. Only the wording changes, depending on
                    // whether a campaign session exists.
                    Text(
                        stringResource(
                            if (state.hasCampaignSession) R.string.home_resume_campaign else R.string.home_continue_campaign
                        )
                    )
                }
                OutlinedButton(onClick = callbacks::onOpenMap, modifier = Modifier.fillMaxWidth()) {
                    Text(stringResource(R.string.action_map))
                }
            }
        }
        MenuRow(stringResource(R.string.menu_daily), stringResource(R.string.menu_daily_sub), callbacks::onOpenDaily)
        MenuRow(stringResource(R.string.menu_free), stringResource(R.string.menu_free_sub), callbacks::onOpenFreeGame)
        // The resume row appears only while a free session exists.
        if (state.hasFreeSession) {
            MenuRow(
                stringResource(R.string.menu_resume_free),
                stringResource(R.string.menu_resume_free_sub),
                callbacks::onResumeFreeGame,
            )
        }
        MenuRow(stringResource(R.string.menu_settings), stringResource(R.string.menu_settings_sub), callbacks::onOpenSettings)
        MenuRow(
            stringResource(R.string.menu_statistics),
            stringResource(R.string.menu_statistics_sub),
            callbacks::onOpenStatistics,
        )
        MenuRow(stringResource(R.string.menu_credits), null, callbacks::onOpenCredits)
        // This marker is shown only when the development catalog is active.
        if (state.developmentCatalog) {
            Text(stringResource(R.string.free_dev_catalog), style = LabelStyle, color = NightPalette.orange)
        }
    }
}

/**
 * The when covers an enum and is used as a value, so adding a UiSetting without a label here fails
 * to compile.
 */
private fun settingLabel(setting: UiSetting): Int = when (setting) {
    UiSetting.SOUND -> R.string.setting_sound
    UiSetting.VIBRATION -> R.string.setting_vibration
    UiSetting.SYMBOLS -> R.string.setting_symbols
    UiSetting.PRECISE_AIM -> R.string.setting_precise_aim
    UiSetting.FULL_AIM_GUIDE -> R.string.setting_full_aim_guide
    UiSetting.LEFT_HANDED -> R.string.setting_left_handed
    UiSetting.REDUCED_MOTION -> R.string.setting_reduced_motion
}

@Composable
internal fun SettingsScreen(state: UiModel, callbacks: UiCallbacks) {
    ScreenColumn(stringResource(R.string.menu_settings), callbacks::onBack) {
        // There is one row per entry in state.settings, in list order.
        state.settings.forEach { value ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .toggleable(value.enabled, role = Role.Switch) {
                        // it is the new value, the opposite of value.enabled.
                        callbacks.onSettingChanged(value.setting, it)
                    }
                    .padding(vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(stringResource(settingLabel(value.setting)), style = LabelStyle, modifier = Modifier.weight(1f))
                Switch(checked = value.enabled, onCheckedChange = null)
            }
        }
        DifficultyChoice(state.difficulty, callbacks)
        MenuRow(
            stringResource(R.string.settings_export),
            stringResource(R.string.settings_export_sub),
            callbacks::onExportBackup,
        )
        MenuRow(
            stringResource(R.string.settings_import),
            stringResource(R.string.settings_import_sub),
            callbacks::onImportBackup,
        )
        MenuRow(
            stringResource(R.string.settings_diagnostics),
            stringResource(R.string.settings_diagnostics_sub),
            callbacks::onExportDiagnostics,
        )
        Text(stringResource(R.string.settings_local_data), style = LabelStyle, color = NightPalette.muted)
        Text(stringResource(R.string.settings_copies_hint), style = LabelStyle, color = NightPalette.muted)
        // The version line doubles as a hidden switch. It is clickable only when test mode is
        // available, and its wording shows whether all levels are unlocked.
        Text(
            stringResource(
                if (state.allLevelsUnlocked) R.string.settings_version_unlocked else R.string.settings_version,
                state.versionLabel,
            ),
            style = LabelStyle,
            color = NightPalette.muted,
            modifier = Modifier.clickable(enabled = state.testModeAvailable, onClick = callbacks::onToggleAllLevels),
        )
    }
}

/** The three difficulties, each with its summary; the chosen one is selected. */
@Composable
internal fun DifficultyChoice(selected: UiDifficulty, callbacks: UiCallbacks) {
    // Difficulties are listed in their enum order.
    UiDifficulty.entries.forEach { difficulty ->
        Row(
            Modifier
                .fillMaxWidth()
                .selectable(difficulty == selected, role = Role.RadioButton) {
                    callbacks.onDifficultyChanged(difficulty)
                },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // onClick is null, so the radio button only shows the selection and the row above
            // takes the tap.
            RadioButton(selected = difficulty == selected, onClick = null)
            Column(Modifier.padding(start = 8.dp)) {
                Text(stringResource(difficulty.label), style = CardTitleStyle)
                Text(stringResource(difficulty.summary), style = LabelStyle, color = NightPalette.muted)
            }
        }
    }
}

@Composable
internal fun StatisticsScreen(state: UiModel, callbacks: UiCallbacks) {
    ScreenColumn(stringResource(R.string.menu_statistics), callbacks::onBack) {
        UiDifficulty.entries.forEach { difficulty ->
            val statistics = state.statisticsByDifficulty[difficulty] ?: return@forEach
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(NightPalette.surface)
                    .padding(16.dp)
            ) {
                Text(stringResource(difficulty.label), style = CardTitleStyle)
                // Each pair joins a label resource with a value already turned into text. These
                // numbers use plain toString with no locale grouping, unlike the HUD score.
                listOf(
                    R.string.stats_levels to "${statistics.levelsCompleted} / ${statistics.totalLevels}",
                    R.string.stats_wins to "${statistics.wins}",
                    R.string.stats_losses to "${statistics.losses}",
                    R.string.stats_shots to "${statistics.shots}",
                    R.string.stats_bubbles to "${statistics.bubblesCleared}",
                    R.string.stats_stars to "${statistics.starsEarned}",
                    R.string.stats_campaign_points to "${statistics.campaignScore}",
                    R.string.stats_endless_record to "${statistics.freeBestScore}",
                ).forEach { (label, value) ->
                    Row {
                        Text(stringResource(label), style = LabelStyle, modifier = Modifier.weight(1f))
                        Text(value, style = LabelStyle, color = NightPalette.strong)
                    }
                }
            }
        }
        Text(stringResource(R.string.stats_achievements), style = CardTitleStyle)
        state.achievements.forEach { achievement ->
            val description = stringResource(
                if (achievement.unlocked) R.string.cd_achievement_unlocked else R.string.cd_achievement_locked
            )
            // Unlocked achievements use the raised background and a filled star. Locked ones use
            // the surface background and an empty star.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(if (achievement.unlocked) NightPalette.raised else NightPalette.surface)
                    .padding(16.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                Text(
                    if (achievement.unlocked) "★" else "☆",
                    color = if (achievement.unlocked) NightPalette.orange else NightPalette.muted,
                    modifier = Modifier.semantics { contentDescription = description },
                )
                Column {
                    Text(achievement.title, style = CardTitleStyle)
                    Text(achievement.description, style = LabelStyle, color = NightPalette.muted)
                }
            }
        }
    }
}

@Composable
internal fun CreditsScreen(callbacks: UiCallbacks) {
    ScreenColumn(stringResource(R.string.menu_credits), callbacks::onBack) {
        Text(stringResource(R.string.credits_description), style = LabelStyle)
    }
}
