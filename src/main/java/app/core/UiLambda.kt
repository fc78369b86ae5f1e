/*
 * One callable class whose kind picks its behaviour. Kind 0 tests whether a PendingReport's cid
 * equals the captured string. Kind 1 increments a captured counter. Any other kind fills a lazy
 * list with chat bubbles built from the captured messages.
 */
package app.core

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.State
import androidx.compose.runtime.currentComposer
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import core.ChatBubble

class UiLambda(val kind: Int, val captured: Any) : (Any?) -> Any {
    override fun invoke(p1: Any?): Any {
        val unit = Unit
        when (kind) {
            0 -> return (p1 as PendingReport).cid == captured as String
            1 -> {
                p1 as Map<*, *>
                captured as MutableIntState
                captured.intValue++
            }
            else -> {
                val list = p1 as LazyListScope
                val messages = captured as State<List<ChatItem>>
                if (messages.value.isEmpty()) {
                    // With no messages, a placeholder item is added ahead of the empty item list.
                    list.item { PlaceholderContent.chatPlaceholder(this, currentComposer, 0) }
                }
                // Keying by id lets the list keep each bubble's state when messages are added or
                // reordered.
                list.items(messages.value, key = { it.id }) { ChatBubble(it) }
            }
        }
        return unit
    }
}
