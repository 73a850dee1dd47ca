package br.com.taltevia.balcao

import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

// Manipulador de toque da tela travada: só fica esperando eventos.
object TelaTravadaManipulador : PointerInputEventHandler {
    /**
     * Holds no state, so one shared instance serves every use.
     */
    override suspend fun PointerInputScope.invoke() = awaitPointerEventScope { travarPonteiro() }
}
