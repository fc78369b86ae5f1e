/*
 * Draws a column of the info notes, a progress bar and a status line, each only when it has
 * content: blank notes, a null slider value or null status text drops that row. It reads both
 * MutableStates, so changing either recomposes the panel.
 */
package app.core

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import core.Palette.red as StatusTextColor

class SliderStatusPanel(val info: Info, val sliderValue: MutableState<Float?>, val statusText: MutableState<String?>) {
    @Composable
    operator fun invoke() {
        Column {
            if (info.notes.isNotBlank())
                Text(text = info.notes)
            sliderValue.value?.let { v ->
                Spacer(Modifier.height(12.dp))
                LinearProgressIndicator(
                    progress = { v },
                    modifier = Modifier.fillMaxWidth()
                )
            }
            statusText.value?.let { text ->
                Text(text = text, color = StatusTextColor)
            }
        }
    }
}
