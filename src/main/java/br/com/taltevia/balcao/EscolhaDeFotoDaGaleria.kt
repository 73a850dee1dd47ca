package br.com.taltevia.balcao

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.runtime.State
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// A leitura da imagem pesa — corre em Dispatchers.IO e não trava a tela enquanto o celular lê.
suspend fun escolherFotoDaGaleria(contexto: Context, uri: Uri, escolher: State<(Bitmap, String) -> Unit>, avisar: State<(String) -> Unit>) {
    try {
        val imagem = withContext(Dispatchers.IO) { lerImagemDaGaleria(contexto, uri) }
        // This runs after withContext returns, and .value reads whichever lambda is current at
        // that moment.
        escolher.value(imagem, "Foto da galeria")
    } catch (e: Exception) {
        // A failure in reading or in escolher shows a message instead of propagating.
        avisar.value(textoDeFalha(e, "Não deu para abrir essa imagem."))
    }
}

// Lê a imagem escolhida na galeria; um arquivo que não é imagem vira erro.
fun lerImagemDaGaleria(contexto: Context, uri: Uri): Bitmap =
    checkNotNull(contexto.contentResolver.openInputStream(uri)).use { BitmapFactory.decodeStream(it) }
        ?: throw IllegalStateException("A imagem escolhida não abre.")
