package ch.bridania.app

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Consumes every pointer change, forever, so no input gets past this layer.
internal suspend fun AwaitPointerEventScope.consumePointerEvents() {
    // Never returns normally; it ends only when the enclosing coroutine is cancelled.
    while (true) {
        for (change in awaitPointerEvent().changes) change.consume()
    }
}
