package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.currentComposer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import core.Palette.accent as AccentColor
import core.Palette.muted as SecondaryTextColor
import app.util.Formats.formatDistance

/**
 * Card body for another driver's help request. It is drawn into the caller's ColumnScope, so the
 * rows stack vertically.
 */
class ChargeCard(
    val distance: Int,
    val minutesAgo: Long,
    val help: Help,
    val onSelect: (Help) -> Unit
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            val kindLabel = help.displayKind
            Text(
                text = "🔋 ${help.name} просит $kindLabel",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Medium
            )
            // The close icon dispatches HelpActionCallback mode 2 for this help, while the
            // "На карте" button below calls onSelect instead.
            IconButton(
                onClick = HelpActionCallback(help, 2),
                modifier = Modifier.size(32.dp)
            ) {
                Icon(Icons.Default.Close, contentDescription = null)
            }
        }
        // Values below 1, including 0 and negatives, show "только что". For example, 5 gives "5
        // мин назад".
        val timeStr = if (minutesAgo < 1) "только что" else "$minutesAgo мин назад"
        // An empty distance label is left out of the line
        val distanceStr = formatDistance(distance).ifEmpty { null }
        // listOfNotNull drops missing parts, so a line reads like "<distance> · 3 мин назад · уже
        // едут: 2", or just "только что".
        val comingStr = if (help.responders.isNotEmpty()) "уже едут: ${help.responders.size}" else null
        Text(
            text = listOfNotNull(distanceStr, timeStr, comingStr).joinToString(" · "),
            color = SecondaryTextColor,
            fontSize = 14.sp
        )
        // Both buttons take weight 1f, so they split the row equally with a 10dp gap.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(top = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The main button dispatches HelpActionCallback mode 3 for this help.
            Button(
                onClick = HelpActionCallback(help, 3),
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp),
                colors = ButtonDefaults.buttonColors(containerColor = AccentColor)
            ) {
                Text("Ехать")
            }
            OutlinedButton(
                onClick = { onSelect(help) },
                modifier = Modifier
                    .weight(1f)
                    .height(48.dp)
            ) {
                ButtonRenderer.onCardButton(this, currentComposer, 0)
            }
        }
    }
}
