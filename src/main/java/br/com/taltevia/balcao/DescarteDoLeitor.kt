package br.com.taltevia.balcao

import android.media.ToneGenerator
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.mlkit.vision.barcode.BarcodeScanner
import java.util.concurrent.ExecutorService

// Ao sair da tela, marca o leitor como descartado e solta o bip, a câmera, a linha de trabalho
// e o leitor de códigos.
internal class DescarteDoLeitor(
    private val estado: EstadoDoLeitor,
    private val scope: DisposableEffectScope,
    private val executor: ExecutorService,
    private val bip: ToneGenerator?,
    private val scanner: BarcodeScanner,
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is set before the beep is released, both under the lock on estado.
        synchronized(estado) {
            estado.descartado = true
            runCatching { bip?.release() }
        }
        // Solta a câmera.
        val provedor = estado.provedor
        val casosDeUso = estado.casosDeUso
        if (provedor != null && casosDeUso.isNotEmpty()) {
            // A failed unbind is ignored so the rest of the cleanup still runs.
            runCatching { provedor.unbind(*casosDeUso.toTypedArray()) }
        }
        // Cleared so a second dispose finds nothing to unbind.
        estado.casosDeUso = emptyList()
        // Queued work still finishes, and no new work is accepted.
        executor.shutdown()
        runCatching { scanner.close() }
    }
}
