package br.com.taltevia.balcao

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Decodifica a foto do arquivo fora da thread principal.
suspend fun carregarImagemFicha(caminho: String): Bitmap? = withContext(Dispatchers.IO) { BitmapFactory.decodeFile(caminho) }
