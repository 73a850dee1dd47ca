package br.com.taltevia.balcao

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.util.concurrent.Executors
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext
import org.json.JSONObject

const val TEXTO_FALHA = "Não deu certo agora. Tente de novo; se repetir, fale com o suporte."

/**
 * 🟢 Raiz do app: o programa pode achar o Python depois de acordado.
 */
var contextoDoApp: Context? = null

/**
 * 🧠 Uma fila só: as chamadas ao Python rodam uma de cada vez, numa thread própria.
 */
private val filaDoPython: ExecutorCoroutineDispatcher = Executors
    .newSingleThreadExecutor { tarefa -> Thread(tarefa, "balcao-python").apply { isDaemon = true } }
    .asCoroutineDispatcher()

// Aviso compartilhado entre as telas
internal val pedidoDeTrava = mutableStateOf(0)

/**
 * 🔌 Ponte com o cérebro: liga o Python uma vez e devolve o que ele respondeu.
 */
internal suspend fun ponte(funcao: String, vararg argumentos: String): JSONObject =
    withContext(filaDoPython) {
        // This check-and-start runs only on the single "balcao-python" thread, so concurrent
        // callers cannot both start Python.
        if (!Python.isStarted()) {
            // contextoDoApp must be set before the first call; otherwise the caller gets
            // IllegalStateException.
            Python.start(AndroidPlatform(contextoDoApp ?: throw IllegalStateException("app sem contexto")))
        }
        val modulo = Python.getInstance().getModule("balcao_ponte")
        // The Python result's text must be a JSON object, or JSONException reaches the caller.
        JSONObject(modulo.callAttr(funcao, *argumentos).toString())
    }

/**
 * 🧾 Trocar o diário técnico por uma frase: o que quebrou vai para o log, não para a tela.
 */
internal fun textoDeFalha(
    erro: Throwable,
    texto: String = "Não deu certo agora. Tente de novo; se repetir, fale com o suporte.",
): String {
    // The full error goes only to the log under "Balcao"; the screen gets just the short sentence.
    Log.w("Balcao", texto, erro)
    return texto
}

// Cinco minutos
private const val TRAVAR_DEPOIS_DE_MS = 300_000L

// Sincroniza a cada dois minutos
private const val SINCRONIZAR_A_CADA_MS = 120_000L
