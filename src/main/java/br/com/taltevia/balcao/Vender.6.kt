package br.com.taltevia.balcao

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.unit.dp
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.json.JSONObject

@Composable
private fun DialogoPix(
    dados: JSONObject, trabalhando: Boolean, aviso: String?,
    aoFechar: () -> Unit, aoLancar: () -> Unit
) {
    // getString throws if "payload" is absent.
    val payload = dados.getString("payload")
    // Gera o QR localmente (ZXing), sem rede
    val imageBitmap = remember(payload) {
        val QR = 512

        // Encoding at the bitmap's own size makes matrix cells map one-to-one onto pixels. An
        // empty payload makes encode throw.
        val matriz = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR, QR)
        // Two colours fit in RGB_565, which needs 2 bytes per pixel: 512 × 512 × 2 = 524,288
        // bytes.
        val bmp = Bitmap.createBitmap(QR, QR, Bitmap.Config.RGB_565)
        for (x in 0..<QR) {
            for (y in 0..<QR) {
                bmp[x, y] = if (matriz[x, y]) android.graphics.Color.BLACK
                else android.graphics.Color.WHITE
            }
        }
        bmp.asImageBitmap()
    }
    // While trabalhando, tapping outside and the Fechar button both do nothing, so the dialog
    // stays open until the launch ends.
    AlertDialog(
        onDismissRequest = { if (!trabalhando) aoFechar() },
        title = { Text("Pix de R$ ${dados.getString("valor")}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "QR do Pix",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                )
                Text(
                    "Peça para o cliente apontar a câmera do banco, ou copie o " +
                            "código abaixo."
                )
                // Makes the payload selectable so it can be copied.
                SelectionContainer {
                    Text(payload, style = MaterialTheme.typography.bodySmall)
                }
                aviso?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = aoLancar, enabled = !trabalhando,
                modifier = Modifier.height(48.dp)
            ) {
                Text(if (trabalhando) "Lançando…" else "Pago, lançar")
            }
        },
        dismissButton = {
            TextButton(onClick = aoFechar, enabled = !trabalhando) {
                Text("Fechar")
            }
        }
    )
}
