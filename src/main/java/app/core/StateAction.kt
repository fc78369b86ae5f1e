/*
 * Invoked as a no-argument function, runs one of eighteen numbered changes on a shared holder;
 * cases 6, 12 and 15 also touch preferences, the chat channel or the server.
 */
package app.core

import androidx.compose.runtime.MutableState
import java.util.UUID
import org.json.JSONObject

class StateAction(val stateHolder: MutableState<Any?>, val caseId: Int) : () -> Unit {
    override fun invoke() {
        val j = stateHolder
        // Any caseId outside 0 to 17 falls to else and sets false.
        when (caseId) {
            0-> { j.value = "settings" }
            1-> { j.value = "chat" }
            2-> { j.value = "main" }
            3-> { j.value = "login" }
            4-> { j.value = "main" }
            5-> { j.value = false }
            // Stores the skip in preferences before switching back to the main screen.
            6-> { HazardSocketListener.prefs.edit().putBoolean("login_skipped", true).apply(); j.value = "main" }
            7-> { j.value = null }
            8-> { j.value = true }
            9-> { j.value = false }
            10-> { j.value = "main" }
            11-> { j.value = null }
            12-> { j.value = "near"; HelpNotifier.tuneChannel("near") }
            13-> { j.value = false }
            14-> { j.value = true }
            15-> {
                // Case 15 needs the holder to hold a String, otherwise this cast throws.
                val text = j.value as String
                var ok = false
                // Blank text or a failed login check sends nothing and keeps the text.
                if (!text.isBlank() && HelpNotifier.ensureLoggedIn()) {
                    if (!HelpNotifier.isStationary()) {
                        // На ходу текстовый чат не шлём — только голосом.
                        HazardClient.showToast("В движении текстовый чат недоступен — удерживайте 🎙 и говорите")
                    } else {
                        // Channel comes from preferences, near by default; each message gets a
                        // fresh random cid.
                        ok = HazardClient.sendJson(
                            JSONObject().put("t", "chat").put("ch", HazardSocketListener.prefs.getString("channel", "near") ?: "near")
                                .put("text", text.trim()).put("cid", UUID.randomUUID().toString())
                        )
                        if (!ok) HazardClient.showToast("Нет связи с сервером")
                    }
                }
                // поле очищаем только после успешной отправки
                if (ok) j.value = ""
            }
            16-> { j.value = false }
            17-> { j.value = true }
            else-> { j.value = false }
        }
    }
}
