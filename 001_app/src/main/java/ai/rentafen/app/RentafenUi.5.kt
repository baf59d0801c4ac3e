package ai.rentafen.app

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import java.util.Locale

// Every state resolves to the agent input.
fun activeChatInput(st: AppState): ChatInput = ChatInput.AGENT

@Composable
fun ChatInputSlot(st: AppState, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // Locale.ROOT keeps the tag the same under any device locale, so AGENT always yields
    // "chat-input-agent".
    val target = activeChatInput(st).name.lowercase(Locale.ROOT)
    // The outer tag never changes with the active input.
    Box(modifier = probe(modifier, "chat-input")) {
        // The inner probe tag carries the active input's name.
        Box(modifier = probe(Modifier, "chat-input-$target")) {
            content()
        }
    }
}
