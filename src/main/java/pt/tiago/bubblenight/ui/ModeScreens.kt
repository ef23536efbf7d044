/*
 * Draws the free-play mode chooser and the zen level list, and provides small factories for the
 * zen cards' click and semantics lambdas. FreeModeScreen starts a free mode through
 * onStartFreeMode. ZenSelectScreen splits the zen levels into favorites and others and lays them
 * out in one lazy list, with the orbit switcher between the two groups.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import pt.tiago.bubblenight.R

@Composable
internal fun FreeModeScreen(state: UiModel, callbacks: UiCallbacks) {
    ScreenColumn(stringResource(R.string.menu_free), callbacks::onBack) {
        Text(stringResource(R.string.free_intro), style = LabelStyle)
        // The endless row's subtitle adds the record on its own line below the description.
        MenuRow(
            stringResource(R.string.mode_endless),
            stringResource(R.string.mode_endless_desc) + "\n" +
                stringResource(R.string.mode_endless_record, state.freeModeBest),
        ) { callbacks.onStartFreeMode(UiFreeMode.INFINITE) }
        MenuRow(stringResource(R.string.mode_zen), stringResource(R.string.mode_zen_desc)) {
            callbacks.onStartFreeMode(UiFreeMode.ZEN)
        }
        Text(stringResource(R.string.free_footer), style = LabelStyle, color = NightPalette.muted)
    }
}

@Composable
internal fun ZenSelectScreen(state: UiModel, callbacks: UiCallbacks) {
    // Both filters keep the original order, and each level lands in exactly one of the two lists.
    val favorites = state.zenLevels.filter { it.favorite }
    val others = state.zenLevels.filterNot { it.favorite }
    // One item renderer is built per list. It is called with the lazy item scope and an index into
    // that list.
    val favoriteItem = ZenSelectionItem(favorites, callbacks)
    val otherItem = ZenSelectionItem(others, callbacks)
    LazyColumn(
        Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header is a lazy item too, so it scrolls away with the list.
        item {
            ScreenHeader(stringResource(R.string.zen_title), callbacks::onBack)
        }
        item {
            // The heading says either that there are favorites or that there are none.
            Text(
                stringResource(if (favorites.isEmpty()) R.string.zen_no_favorites else R.string.zen_favorites),
                style = LabelStyle,
                color = NightPalette.muted,
            )
        }
        items(favorites.size) { index -> favoriteItem(this, index) }
        // The orbit switcher separates favorites from the other levels. Without an orbit it gets
        // an empty name.
        item { OrbitSwitcher(state.orbit?.name.orEmpty(), callbacks) }
        items(others.size) { index -> otherItem(this, index) }
        item { Text(stringResource(R.string.zen_footer), style = LabelStyle, color = NightPalette.muted) }
    }
}

/**
 * These factories capture the level's id when they are created, so the returned lambda reports
 * that level wherever it is called.
 */
internal fun ZenCardClick(callbacks: UiCallbacks, level: UiZenLevel): () -> Unit =
    { callbacks.onChooseZenLevel(level.id) }

internal fun ZenFavoriteClick(callbacks: UiCallbacks, level: UiZenLevel): () -> Unit =
    { callbacks.onToggleZenFavorite(level.id) }

internal fun ZenFavoriteSemantics(description: String): SemanticsPropertyReceiver.() -> Unit =
    { contentDescription = description }
