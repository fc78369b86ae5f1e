package app.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

/**
 * Emoji and title take the remaining width through weight(1f), so the distance on the right always
 * keeps its natural width and is never squeezed.
 */
@Composable
internal fun RowScope.StatusBannerContent(
    info: HazardType,
    target: AheadHazard,
) {
    Text(
        "${info.emoji}  ${info.title} впереди",
        modifier = Modifier.weight(1f),
        color = Color.White,
        fontSize = 20.sp,
        fontWeight = FontWeight.Normal,
    )
    Text(
        "${target.dist} м",
        color = Color.White,
        fontSize = 22.sp,
        fontWeight = FontWeight.Normal,
    )
}
