/*
 * Draws one of three row contents chosen by kind, casting captured to what that branch reads. Kind
 * 0 shows a spinner and a registration message that depends on a nullable error state. Kind 1
 * shows an overlay-permission prompt whose button runs MainActivityAction code 5 on the activity.
 * Any other kind shows an install label chosen by whether a file is already held.
 */
package app.core

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import net.prinobex.supermap.MainActivity
import java.io.File

@Composable
internal fun RowScope.UiBlockRenderer(kind: Int, captured: Any) {
    // Any kind other than 0 or 1 takes the install branch, so captured must then be a MutableState
    // of a nullable File or the cast throws.
    when (kind) {
        // registration in progress banner
        0 -> {
            CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            val error = (captured as State<String?>).value
            val message = if (error != null) {
                "Регистрация: $error, повторяю…"
            } else {
                "Первый запуск: проверка устройства (защита от ботов)…"
            }
            Text(
                message,
                color = Color.White,
                fontSize = 14.sp,
            )
        }

        // overlay permission banner
        1 -> {
            // weight(1f) gives the prompt all spare width, so the button beside it keeps its
            // natural size.
            Text(
                "Чтобы кнопки были поверх навигатора, разрешите показ поверх других приложений",
                modifier = Modifier.weight(1f),
                color = Color.White,
                fontSize = 14.sp,
            )
            val host = captured as MainActivity
            // Keyed on host, so the same action object survives recompositions and is rebuilt only
            // when the activity changes.
            val onClick = remember(host) { MainActivityAction(host, 5) }
            Button(
                onClick = onClick,
                content = { ButtonRenderer.allowButton(this, currentComposer, 0) },
            )
        }

        // install button label
        else -> {
            val path = (captured as MutableState<File?>).value
            // A non-null path offers install only; null offers download and install.
            val label = if (path != null) {
                "Установить"
            } else {
                "Скачать и установить"
            }
            Text(
                label,
                fontSize = 17.sp,
            )
        }
    }
}
