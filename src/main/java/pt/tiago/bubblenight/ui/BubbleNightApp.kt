/*
 * Builds the app's root composition from a UiModel and a UiCallbacks: it applies a dark Material
 * theme made from NightPalette, picks one screen composable by state.screen, and stacks a loading
 * veil and an error card over it when their messages are set. A confirmation dialog sits beside
 * the Surface and sends its answer to onConfirmAction or onDismissConfirmation. The remaining
 * composables are shared building blocks for the screens: ScreenColumn gives a scrolling,
 * inset-aware page topped by ScreenHeader, MenuRow a tappable card and StarsText a three-star
 * line. Data only flows in through the model and actions only leave through the callbacks; the one
 * remembered value is the scroll position.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import pt.tiago.bubblenight.R

/** The whole app: the screen of state.screen, then the loading veil, the message and the dialog. */
@Composable
fun BubbleNightApp(state: UiModel, callbacks: UiCallbacks) {
    // Mapping the palette onto Material roles lets stock components such as Button, TextButton and
    // AlertDialog take the night colours without passing colours at each call.
    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = NightPalette.accent,
            onPrimary = NightPalette.onAccent,
            secondary = NightPalette.purple,
            background = NightPalette.background,
            onBackground = NightPalette.text,
            surface = NightPalette.surface,
            onSurface = NightPalette.text,
            surfaceVariant = NightPalette.raised,
            onSurfaceVariant = NightPalette.muted,
            outline = NightPalette.line,
            error = NightPalette.pink,
        )
    ) {
        Surface(Modifier.fillMaxSize(), color = NightPalette.background) {
            Box(Modifier.fillMaxSize()) {
                // GAME, FREE_GAME, PAUSED, WON and LOST all go to GamePage, so the pause and
                // result states are drawn from inside the game page rather than as separate
                // screens.
                when (state.screen) {
                    UiScreen.START -> StartScreen(state, callbacks)
                    UiScreen.SETTINGS -> SettingsScreen(state, callbacks)
                    UiScreen.STATISTICS -> StatisticsScreen(state, callbacks)
                    UiScreen.CREDITS -> CreditsScreen(callbacks)
                    UiScreen.MAP -> MapScreen(state, callbacks)
                    UiScreen.PREPARATION -> PreparationScreen(state, callbacks)
                    UiScreen.DAILY -> DailyScreen(state, callbacks)
                    UiScreen.FREE_MODE_SELECT -> FreeModeScreen(state, callbacks)
                    UiScreen.ZEN_SELECT -> ZenSelectScreen(state, callbacks)
                    UiScreen.GAME, UiScreen.FREE_GAME, UiScreen.PAUSED, UiScreen.WON, UiScreen.LOST ->
                        GamePage(state, callbacks)
                }
                // Placed after the screen in the same Box, so it is drawn over it; the 0.85 alpha
                // leaves the screen faintly visible while loadingMessage is non-null.
                state.loadingMessage?.let { message ->
                    Box(
                        Modifier.fillMaxSize().background(NightPalette.background.copy(alpha = 0.85f)),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(message, style = CardTitleStyle)
                    }
                }
                // Drawn last in the Box, so the card sits above both the screen and the loading
                // veil; its bottom alignment comes in through the modifier argument.
                state.errorMessage?.let { message ->
                    MessageCard(message, state, callbacks, Modifier.align(Alignment.BottomCenter))
                }
            }
        }
        // The dialog is declared outside the Surface and Box; AlertDialog opens in its own window,
        // so its position in this tree does not matter.
        state.confirmation?.let { confirmation ->
            AlertDialog(
                onDismissRequest = callbacks::onDismissConfirmation,
                title = { Text(confirmation.title) },
                text = { Text(confirmation.message) },
                confirmButton = {
                    TextButton(onClick = callbacks::onConfirmAction) {
                        // A destructive confirmation shows its confirm label in pink, any other in
                        // the accent colour.
                        Text(
                            confirmation.confirmLabel,
                            color = if (confirmation.destructive) NightPalette.pink else NightPalette.accent,
                        )
                    }
                },
                dismissButton = {
                    TextButton(onClick = callbacks::onDismissConfirmation) {
                        Text(stringResource(R.string.cancel))
                    }
                },
                containerColor = NightPalette.raised,
            )
        }
    }
}

/**
 * Error card whose buttons follow the model's flags: retry-load and retry-save appear only when
 * allowed and may both show together, while close is always present.
 */
@Composable
private fun MessageCard(message: String, state: UiModel, callbacks: UiCallbacks, modifier: Modifier) {
    // Insets padding and the outer 16dp come before clip and background, so the card keeps a
    // margin from screen edges and system bars; the last 16dp pads the text inside the card.
    Column(
        modifier
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .padding(16.dp)
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NightPalette.raised)
            .padding(16.dp)
    ) {
        Text(message, style = LabelStyle)
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
            if (state.canRetryLoad) {
                TextButton(onClick = callbacks::onRetryLoad) { Text(stringResource(R.string.retry_load)) }
            }
            if (state.canRetrySave) {
                TextButton(onClick = callbacks::onRetrySave) { Text(stringResource(R.string.retry_save)) }
            }
            TextButton(onClick = callbacks::onDismissError) { Text(stringResource(R.string.close)) }
        }
    }
}

/** A scrolling screen with an optional back button and title on top. */
@Composable
internal fun ScreenColumn(
    title: String?,
    onBack: (() -> Unit)?,
    content: @Composable ColumnScope.() -> Unit,
) {
    // The scroll is applied after the insets padding, so content scrolls inside the safe area, and
    // the padding after verticalScroll belongs to the scrolling content itself.
    Column(
        Modifier
            .fillMaxSize()
            .windowInsetsPadding(WindowInsets.safeDrawing)
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is left out only when there is neither a title nor a back action.
        if (onBack != null || title != null) ScreenHeader(title, onBack)
        content()
    }
}

/** The back button (cd_back) and the screen's title. */
@Composable
internal fun ScreenHeader(title: String?, onBack: (() -> Unit)?) {
    val description = stringResource(R.string.cd_back)
    Row(verticalAlignment = Alignment.CenterVertically) {
        if (onBack != null) {
            // The arrow glyph carries no useful spoken text, so the cd_back string is set as the
            // button's content description instead.
            TextButton(onClick = onBack, modifier = Modifier.semantics { contentDescription = description }) {
                Text("←", style = CardTitleStyle)
            }
        }
        if (title != null) Text(title, style = CardTitleStyle)
    }
}

/** A tappable card with a title and the line under it. */
@Composable
internal fun MenuRow(title: String, subtitle: String?, onClick: () -> Unit) {
    // Clipping before the background and clickable keeps both the fill and the press ripple inside
    // the rounded shape.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(NightPalette.surface)
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Text(title, style = CardTitleStyle)
        if (subtitle != null) Text(subtitle, style = LabelStyle, color = NightPalette.muted)
    }
}

/** A stars line such as ★★☆ read out as cd_stars_of_three. */
@Composable
internal fun StarsText(stars: Int) {
    val description = stringResource(R.string.cd_stars_of_three, stars)
    // Stars are clamped to 0..3 before repeating, so 5 gives ★★★ and -1 gives ☆☆☆, and the line is
    // always three glyphs long.
    Text(
        "★".repeat(stars.coerceIn(0, 3)) + "☆".repeat(3 - stars.coerceIn(0, 3)),
        color = NightPalette.orange,
        modifier = Modifier.semantics { contentDescription = description },
    )
}
