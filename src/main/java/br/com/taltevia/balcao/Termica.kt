package br.com.taltevia.balcao

import android.bluetooth.BluetoothManager
import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.IOException
import java.util.UUID

/**
 * A impressão é DIRETA: um soquete RFCOMM na porta serial Bluetooth clássica (SPP)
 * da térmica pareada, e despejar nele os bytes do cupom já montados.
 */
object Termica {

    /** O UUID da porta serial Bluetooth clássica (SPP). */
    private val UUID_SPP: UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")

    /**
     * Manda o cupom pra térmica pareada de [mac]. Devolve `null` se foi, ou a
     * frase de por que não foi — pra tela dizer em português, não um erro de Java.
     */
    suspend fun imprimir(contexto: Context, mac: String, dados: ByteArray): String? =
        withContext(Dispatchers.IO) {
            // A missing or non-Bluetooth service and a null adapter give the same message, so the
            // caller only ever gets text.
            val bluetooth = contexto.getSystemService(Context.BLUETOOTH_SERVICE)
                as? BluetoothManager
                ?: return@withContext "Este aparelho não tem Bluetooth."
            val adapter = bluetooth.adapter
                ?: return@withContext "Este aparelho não tem Bluetooth."
            if (!adapter.isEnabled) return@withContext "Ligue o Bluetooth do aparelho."

            try {
                // getRemoteDevice throws IllegalArgumentException for a malformed address, which
                // is caught below as an invalid printer.
                val soquete = adapter.getRemoteDevice(mac)
                    .createRfcommSocketToServiceRecord(UUID_SPP)

                // A busca por outros aparelhos atrapalha a conexão; desliga antes de conectar.
                runCatching { adapter.cancelDiscovery() }

                // use closes the socket even when connect or write throws, so a failed attempt
                // never leaves it open.
                soquete.use { soquete ->
                    soquete.connect()
                    soquete.outputStream.write(dados)
                    // The wait below grows with the payload: 4000 bytes gives 4000/8 + 300 = 800
                    // ms, capped at 8000 ms.
                    soquete.outputStream.flush()
                    // O write() devolve assim que joga o buffer dentro do Android, NÃO
                    // quando a térmica terminou de receber; fechar antes disso corta a
                    // impressão no meio.
                    Thread.sleep((dados.size / 8L + 300L).coerceAtMost(8000L))
                }
                null
            } catch (_: SecurityException) {
                "Sem permissão de Bluetooth."
            } catch (_: IOException) {
                "Não consegui falar com a impressora — confira se está ligada e pareada."
            } catch (_: IllegalArgumentException) {
                "O endereço da impressora não vale. Escolha a impressora de novo."
            }
        }
}
