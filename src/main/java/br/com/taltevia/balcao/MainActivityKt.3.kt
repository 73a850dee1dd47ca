package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun readTela(state: MutableState<Tela>): Tela = state.value
private fun readTextoA(state: MutableState<String>): String = state.value
private fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
internal fun writeTemBiometria(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readTextoB(state: MutableState<String>): String = state.value
private fun readTentativa(state: MutableState<Int>): Int = state.value
private fun writeTentativa(state: MutableState<Int>, value: Int) {
    state.value = value
}
private fun readNuvem(state: MutableState<JSONObject?>): JSONObject? = state.value
private fun readSincronizando(state: MutableState<Boolean>): Boolean = state.value
private fun writeSincronizando(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readTextoC(state: MutableState<String?>): String? = state.value
private fun readTextoD(state: MutableState<String>): String = state.value
private fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readEtapaTour(state: MutableState<Int?>): Int? = state.value
private fun readFlagE(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlagF(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readFlagG(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
private fun readTelaDentro(state: MutableState<Tela.Dentro>): Tela.Dentro = state.value
private fun readContador(state: MutableState<Int>): Int = state.value

// Diz se um recurso está liberado pelo plano. Só bloqueia quando a nuvem
// disse explicitamente liberado=false. Sem entrada para o recurso, libera.
private fun liberado(nuvem: JSONObject?, campo: String): Boolean {
    // A missing entry, or one that is not a JSON object, means allowed. Only an explicit
    // liberado=false blocks.
    val cap = nuvem?.optJSONObject(campo) ?: return true
    return cap.optBoolean("liberado", true)
}

// Se o recurso estiver liberado, executa. Se não, mostra o bloqueio.
private fun abrirSe(nuvem: JSONObject?, recadoTitulo: MutableState<String>, recado: MutableState<String?>, campo: String, abrir: () -> Unit) {
    if (liberado(nuvem, campo)) {
        abrir()
    } else {
        recadoTitulo.value = "Recurso de outro plano"
        // This branch is reached only when the entry exists, so recado gets a string, empty if the
        // entry has no mensagem.
        recado.value = nuvem?.optJSONObject(campo)?.optString("mensagem")
    }
}

// Puxa a situação da nuvem. Em silêncio: se falhar, a situação fica nula.
private suspend fun lerNuvem(nuvem: MutableState<JSONObject?>) {
    // A failed read overwrites any earlier situation with null, and liberado treats null as
    // allowed, so after a failure every feature opens.
    val st = runCatching { ponte("situacao_nuvem") }.getOrNull()
    nuvem.value = st
}

// Sincroniza com a nuvem. Se a resposta disser que o celular foi apagado,
// mostra o recado, limpa a situação e volta ao preparo com nova tentativa.
// Caso contrário (ou em falha), só relê a situação da nuvem.
private fun sincronizar(
    scope: CoroutineScope, sincronizando: MutableState<Boolean>,
    recadoTitulo: MutableState<String>, recado: MutableState<String?>,
    nuvem: MutableState<JSONObject?>, tela: MutableState<Tela>, tentativa: MutableState<Int>,
) {
    // The flag is set before launching, so a second call in the same frame returns here instead of
    // starting a parallel sync.
    if (sincronizando.value) return
    sincronizando.value = true
    scope.launch {
        try {
            val res = runCatching { ponte("sincronizar") }.getOrNull()
            if (res != null && res.optBoolean("apagado")) {
                recadoTitulo.value = "Celular bloqueado"
                recado.value = res.optString("erro")
                nuvem.value = null
                tela.value = Tela.Preparando
                // Incrementing changes the value even when the screen was already Preparando.
                tentativa.value++
            } else {
                lerNuvem(nuvem)
            }
        } finally {
            // The flag is cleared in finally so it cannot stay stuck at true if the block ends
            // early.
            sincronizando.value = false
        }
    }
}

// Fecha o tour agora e grava o estado dele em segundo plano, ignorando falhas.
private fun terminarTour(scope: CoroutineScope, etapaTour: MutableState<Int?>, estado: String) {
    // The tour is cleared before the save, so it closes even if the save fails.
    etapaTour.value = null
    scope.launch {
        runCatching { ponte("tour_marcar", estado) }
    }
}

// Liga ou desliga o atalho de digital neste aparelho.
// Ligar pede a digital na hora; desligar avisa a ponte e apaga a marca.
private fun alternarBiometria(
    scope: CoroutineScope, ctx: Context,
    temBio: MutableState<Boolean>, recadoTitulo: MutableState<String>,
    recado: MutableState<String?>, ligar: Boolean,
) {
    if (!ligar) {
        scope.launch {
            runCatching { ponte("biometria_desligar") }
            // Turned off locally even if the bridge call failed, because runCatching swallows the
            // error.
            temBio.value = false
        }
        return
    }
    Biometria.pedir(
        ctx,
        titulo = "Ligar a digital",
        subtitulo = "Confirme para entrar assim da próxima vez",
        aoConfirmar = {
            scope.launch {
                val obj = runCatching { ponte("biometria_ligar") }.getOrNull()
                // A missing response or a missing "ok" both count as failure.
                if (obj == null || !obj.optBoolean("ok", false)) {
                    recadoTitulo.value = "Não foi possível ligar"
                    recado.value = "Não liguei o atalho. Tente digitando sua senha."
                } else {
                    temBio.value = true
                }
            }
        },
        aoFalhar = {
            recadoTitulo.value = "Não foi possível ligar"
            recado.value = it
        },
    )
}
