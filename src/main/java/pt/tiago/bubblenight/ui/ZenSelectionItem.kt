/*
 * Renders one selectable row of a lazy list of zen levels, with the item picked by index from the
 * list the class holds. The row has a card area that fills the remaining width and a star toggle
 * beside it. Click handlers and accessibility properties are wrapped in small objects built from
 * the shared callbacks and the current level. These objects are remembered so they are only
 * rebuilt when their inputs change.
 */
package pt.tiago.bubblenight.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import pt.tiago.bubblenight.R

class ZenSelectionItem(
    private val items: List<UiZenLevel>,
    private val callbacks: UiCallbacks,
) {

    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val level = items[index]
        // The wording follows the current state, so a favorite level gets the unfavorite text,
        // with the level number filled into the string.
        val favoriteDescription = stringResource(
            if (level.favorite) {
                R.string.cd_zen_unfavorite
            } else {
                R.string.cd_zen_favorite
            },
            level.number
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(NightPalette.surface),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Keying on both callbacks and level rebuilds the handler whenever either changes, so
            // a click never acts on an older level.
            val cardClick = remember(callbacks, level) {
                ZenCardClick(callbacks, level)
            }
            // With weight(1f), the column takes all the width the 56dp star leaves. Because
            // clickable comes before padding, the padded area also responds to clicks.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .clickable(role = Role.Button, onClick = cardClick)
                    .padding(16.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(
                    text = stringResource(R.string.label_level, level.number),
                    style = CardTitleStyle
                )
                Text(text = level.title, style = LabelStyle)
            }

            // A filled star marks a favorite and an outline star marks one that is not.
            val favoriteSymbol = if (level.favorite) {
                "★"
            } else {
                "☆"
            }

            val favoriteClick = remember(callbacks, level) {
                ZenFavoriteClick(callbacks, level)
            }
            // Keyed on the text, so these semantics are rebuilt when the favorite state flips the
            // description.
            val description = remember(favoriteDescription) {
                ZenFavoriteSemantics(favoriteDescription)
            }
            // Setting size before clickable gives a 56dp touch target, and wrapContentHeight then
            // centres the glyph vertically inside it.
            Text(
                text = favoriteSymbol,
                modifier = Modifier
                    .size(56.dp)
                    .clickable(role = Role.Button, onClick = favoriteClick)
                    .semantics(properties = description)
                    .wrapContentHeight(),
                fontSize = 27.sp,
                color = NightPalette.orange
            )
        }
    }
}
