package br.com.taltevia.balcao

import android.content.Context

import androidx.compose.runtime.MutableState

/**
 * Busca o recibo ESC/POS da venda (a última concluída, ou [vendaId] para reimprimir uma antiga) e o envia à
 * impressora térmica, atualizando os avisos fiscais.
 */
internal suspend fun reciboDaVendaFiscal(
    contexto: Context,
    avisoFiscal: MutableState<String?>,
    fiscalDeuCerto: MutableState<Boolean>,
    fiscalPedeAtencao: MutableState<Boolean>,
    ocupado: MutableState<Boolean>,
    vendaId: String = "",
) {
    // Clears the previous notice before a new attempt.
    avisoFiscal.value = null
    try {
        val recibo = ponte("recibo_escpos", vendaId)
        if (!recibo.getBoolean("ok")) {
            fiscalDeuCerto.value = false
            avisoFiscal.value = recibo.getString("erro")
        } else {
            val falha = imprimirNaTermica(contexto, recibo.getString("escpos"))
            // A null falha means the print succeeded.
            fiscalDeuCerto.value = falha == null
            // Cleared once a receipt arrives, even if printing then fails.
            fiscalPedeAtencao.value = false
            avisoFiscal.value = falha ?: "Recibo enviado à impressora."
        }
    } catch (e: Exception) {
        fiscalDeuCerto.value = false
        avisoFiscal.value = textoDeFalha(e)
    } finally {
        // Runs on every path, so ocupado never stays true.
        ocupado.value = false
    }
}
