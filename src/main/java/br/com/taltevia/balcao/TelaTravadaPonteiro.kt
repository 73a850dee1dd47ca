package br.com.taltevia.balcao

import androidx.compose.ui.input.pointer.AwaitPointerEventScope

// Espera eventos de ponteiro para sempre, sem fazer nada com eles.
suspend fun AwaitPointerEventScope.travarPonteiro(): Nothing {
    // Never returns; the loop ends only when the coroutine is cancelled.
    while (true) awaitPointerEvent()
}
