/*
 * Compose controls for choosing a channel number and confirming a help request. ChannelPicker
 * keeps typed text in the caller's state, while preset chips pass their text straight to onSelect.
 * ChannelConfirmButton hands over an already parsed Int? and can only do so when it is in range.
 * BatteryRequestButton writes the given request into a shared selection state.
 */
package app.core

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

@Composable
fun ChannelConfirmButton(channel: Int?, onSelect: (Int?) -> Unit) {
    // Кнопка активна только для каналов 1–99
    val enabled = channel != null && channel in 1..99
    // A disabled Button ignores clicks, so onSelect only ever receives a non-null channel between
    // 1 and 99.
    Button(onClick = { onSelect(channel) }, enabled = enabled) {
        Text("OK")
    }
}

@Composable
fun ChannelPicker(channelText: MutableState<String>, onSelect: (String) -> Unit) {
    Column {
        Text("1–99. Договоритесь с попутчиками об одном номере — и слышите друг друга на любом расстоянии.", fontSize = 14.sp)
        Spacer(Modifier.height(10.dp))

        // The field stores whatever text is entered, with no range or digit check, and typing
        // never calls onSelect.
        OutlinedTextField(
            value = channelText.value,
            onValueChange = { channelText.value = it },
            label = { Text("Канал") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // Tapping a chip does not update channelText, so the text field keeps its previous
            // contents.
            listOf("1", "7", "15", "19").forEach { f ->
                AssistChip(onClick = { onSelect(f) }, label = { Text(f) })
            }
        }
    }
}

@Composable
fun BatteryRequestButton(request: Help, selected: MutableState<Help?>) {
    Button(onClick = { selected.value = request }) {
        Text("OK")
    }
}
