package pt.tiago.bubblenight.ui

import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import pt.tiago.bubblenight.R

/** Card and screen titles, on Bricolage Grotesque. */
internal val CardTitleStyle = TextStyle(
    fontFamily = FontFamily(Font(R.font.bricolage_grotesque)),
    fontWeight = FontWeight.SemiBold,
    fontSize = 20.sp,
    color = NightPalette.strong,
)

/** Body lines and labels, on Figtree. */
internal val LabelStyle = TextStyle(
    fontFamily = FontFamily(Font(R.font.figtree)),
    fontSize = 15.sp,
    color = NightPalette.text,
)
