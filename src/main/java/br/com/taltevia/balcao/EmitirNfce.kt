package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.runtime.MutableState

// Emite a NFC-e da venda e, se der certo, imprime o DANFE na térmica. Destrava o botão em
// qualquer desfecho, inclusive na rejeição.
suspend fun emitirNfce(
  contexto: Context,
  avisoFiscal: MutableState<String?>,
  fiscalDeuCerto: MutableState<Boolean>,
  fiscalPedeAtencao: MutableState<Boolean>,
  textoMostrado: MutableState<String>,
  ocupado: MutableState<Boolean>,
) {
  try {
    // Cleared first so a notice from an earlier attempt never stays on screen while this one runs.
    avisoFiscal.value = null
    val nota = ponte("nfce_emitir")
    if (!nota.getBoolean("ok")) {
      fiscalDeuCerto.value = false
      avisoFiscal.value = nota.getString("erro")
    } else {
      fiscalDeuCerto.value = true
      fiscalPedeAtencao.value = nota.optBoolean("atencao")
      // Só troca o texto mostrado quando a resposta traz o DANFE em texto.
      val texto = nota.optString("danfe_texto")
      if (texto.isNotBlank()) textoMostrado.value = texto
      val situacao = nota.getString("situacao")
      val numero = nota.getInt("numero")
      val serie = nota.getInt("serie")
      avisoFiscal.value = "NFC-e $numero (${"série "}$serie) ${situacaoDaNota(situacao)}."
      val danfe = ponte("nfce_danfe_escpos")
      // A DANFE answer with ok false only skips printing; the note stays marked as issued. A print
      // problem is added after the note's message, as a warning.
      if (danfe.getBoolean("ok")) imprimirNaTermica(contexto, danfe.getString("escpos"))?.let {
        fiscalPedeAtencao.value = true
        avisoFiscal.value += " $it"
      }
    }
  } catch (e: Exception) {
    // Once the note's message is set, the failure comes after it, as a warning: the note was issued.
    val emitida = avisoFiscal.value
    fiscalDeuCerto.value = emitida != null
    fiscalPedeAtencao.value = emitida != null
    avisoFiscal.value = listOfNotNull(emitida, textoDeFalha(e)).joinToString(" ")
  } finally {
    // Runs after success, rejection and thrown errors alike, so the button is always released.
    ocupado.value = false
  }
}
