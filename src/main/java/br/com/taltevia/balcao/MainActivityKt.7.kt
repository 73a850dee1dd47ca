package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// State readers and writers for the account-creation screen, the helper that sends the account
// request, and the small state setters used by the app, connection, login, start and PIN screens.
private fun lerLoja(estado: MutableState<String>) = estado.value

private fun lerDocumento(estado: MutableState<String>) = estado.value

private fun lerEmail(estado: MutableState<String>) = estado.value

private fun lerTelefone(estado: MutableState<String>) = estado.value

private fun lerNome(estado: MutableState<String>) = estado.value

private fun lerLogin(estado: MutableState<String>) = estado.value

private fun lerSenha(estado: MutableState<String>) = estado.value

private fun lerAceite(estado: MutableState<Boolean>) = estado.value

private fun definirAceite(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun lerErro(estado: MutableState<String?>) = estado.value

private fun lerTrabalhando(estado: MutableState<Boolean>) = estado.value

private fun definirTrabalhando(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun lerChave(estado: MutableState<String?>) = estado.value

private fun limparChaveEAcao(acao: () -> Unit, estado: MutableState<String?>) {
    // The key is cleared before the action runs, so the action already sees it as null.
    definirChave(estado, null)
    acao()
}

// ---------- criar conta ----------
// Sends the account request through the bridge; ignored while a request is already running.
private fun criar(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    url: String,
    loja: MutableState<String>,
    documento: MutableState<String>,
    email: MutableState<String>,
    telefone: MutableState<String>,
    nome: MutableState<String>,
    login: MutableState<String>,
    senha: MutableState<String>,
    aceite: MutableState<Boolean>,
    chave: MutableState<String?>
) {
    // Re-entry guard: the flag is set before the coroutine is launched, so a second call made
    // before the request finishes returns here and sends nothing.
    if (lerTrabalhando(trabalhando)) return
    definirTrabalhando(trabalhando, true)
    // Clears the previous error so an old message is not shown while the new attempt runs.
    definirErro(erro, null)
    scope.launch {
        try {
            // Field values are read when the coroutine body runs, not at the moment of the call.
            val argumentos = JSONObject()
                .put("loja", lerLoja(loja))
                .put("documento", lerDocumento(documento))
                .put("email", lerEmail(email))
                .put("telefone", lerTelefone(telefone))
                .put("nome", lerNome(nome))
                .put("login", lerLogin(login))
                .put("senha", lerSenha(senha))
                .put("aceite", lerAceite(aceite))
                .put("url", url)
                .toString()
            // The whole request is passed as one JSON string, the only element of the array.
            val r = ponte("criar_conta", arrayOf(argumentos))
            // A missing or non-boolean "ok" reads as false and takes the error branch; a missing
            // "erro" or "chave" yields an empty string, not null.
            if (r.optBoolean("ok")) definirChave(chave, r.optString("chave"))
            else definirErro(erro, r.optString("erro"))
        } catch (e: Exception) {
            // Any exception from building the arguments or from the bridge call becomes the error
            // text instead of leaving the screen without a message.
            definirErro(erro, textoDeFalha(e))
        } finally {
            // Runs on success, failure and exception alike; without it the guard above would block
            // every later attempt.
            definirTrabalhando(trabalhando, false)
        }
    }
}

/**
 * Ignores clicks while a request is running, matching the guard in criar.
 */
private fun aoClicarSeLivre(acao: () -> Unit, estado: MutableState<Boolean>) {
    if (!lerTrabalhando(estado)) acao()
}

// app
private fun definirTela(estado: MutableState<Tela>, tela: Tela) { estado.value = tela }

private fun definirAppTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirAppTexto2(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirAppJson(estado: MutableState<JSONObject?>, json: JSONObject?) { estado.value = json }

internal fun definirAppTexto3(estado: MutableState<String>, texto: String) { estado.value = texto }

internal fun definirAppTexto4(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirAppNumero(estado: MutableState<Int?>, valor: Int?) { estado.value = valor }

private fun definirAppDentro(estado: MutableState<Tela.Dentro>, dentro: Tela.Dentro) { estado.value = dentro }

// conectar
private fun definirConectarTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirConectarTexto2(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirConectarTexto3(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirConectarTexto4(estado: MutableState<String>, texto: String) { estado.value = texto }

// entrar
private fun definirEntrarTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirEntrarTexto2(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirEntrarTexto3(estado: MutableState<String>, texto: String) { estado.value = texto }

internal fun definirEntrarTexto4(estado: MutableState<String>, texto: String) { estado.value = texto }

// inicio
private fun definirInicioJson(estado: MutableState<JSONObject?>, json: JSONObject?) { estado.value = json }

// pin
private fun definirPinTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

internal fun definirPinTexto2(estado: MutableState<String>, texto: String) { estado.value = texto }

// criar conta
private fun definirLoja(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirDocumento(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirEmail(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirTelefone(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirNome(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirLogin(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirSenha(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirErro(estado: MutableState<String?>, texto: String?) { estado.value = texto }

private fun definirChave(estado: MutableState<String?>, texto: String?) { estado.value = texto }
