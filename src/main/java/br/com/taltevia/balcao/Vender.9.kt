package br.com.taltevia.balcao

import android.content.Context
import android.content.Intent
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Small state readers and writers for the sale screen and receipt dialogs,
// plus the actions that close the receipt, start a send, and share the receipt text.

private fun readReciboText(state: MutableState<String>): String = state.value

private fun readReciboBody(state: MutableState<String>): String = state.value

private fun readReciboFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeReciboFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReciboSending(state: MutableState<Boolean>): Boolean = state.value

private fun writeReciboSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReciboBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeReciboBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closing is ignored while a send is running or when the sale is already finalized.
private fun reciboClose(
    jaFinalizada: Boolean,
    onFechar: () -> Unit,
    sendingWA: MutableState<Boolean>,
) {
    if (!readReciboBusy(sendingWA) && !jaFinalizada) onFechar()
}

private fun reciboSendA(
    scope: CoroutineScope,
    sendingWA: MutableState<Boolean>,
    context: Context,
    estabelecimento: MutableState<String>,
    historyCarrosselRef: MutableState<List<JSONObject>>,
    vendaParcialMsg: MutableState<String>,
) {
    if (readReciboBusy(sendingWA)) return
    writeReciboBusy(sendingWA, true)
    // The flag is set before the launch, so a second tap while the job starts returns at the check
    // above instead of starting a second send. This function never clears the flag, and
    // reciboClose ignores closing while it is true.
    scope.launch(block = reciboDaVendaJobA(context, estabelecimento, historyCarrosselRef, vendaParcialMsg, sendingWA))
}

private fun reciboSendB(
    scope: CoroutineScope,
    sendingWA: MutableState<Boolean>,
    context: Context,
    estabelecimento: MutableState<String>,
    carrinho: MutableState<List<ItemVenda>>,
    historyCarrosselRef: MutableState<List<JSONObject>>,
    vendaParcialMsg: MutableState<String>,
) {
    // Same guard as reciboSendA, and it shares the same sendingWA flag, so at most one of the two
    // sends is started per busy period.
    if (readReciboBusy(sendingWA)) return
    writeReciboBusy(sendingWA, true)
    scope.launch(block = reciboDaVendaJobB(context, estabelecimento, carrinho, historyCarrosselRef, vendaParcialMsg, sendingWA))
}

private fun shareReciboText(context: Context, result: MutableState<String>) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, readReciboText(result))
    }
    // The chooser shows the app picker on every share. An empty receipt string is still sent as
    // empty text.
    context.startActivity(Intent.createChooser(intent, "Compartilhar recibo"))
}

private fun assignVendaObject(
    ultimoRodapeRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    // Assigning a new JSONObject is what notifies readers of this state; changing fields inside
    // the current object would not.
    ultimoRodapeRef.value = nova
}

private fun assignVendaText(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaTextB(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaObjectB(
    cashbackSimuladoRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    cashbackSimuladoRef.value = nova
}

private fun assignVendaTextC(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaObjectC(
    cashbackSimuladoRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    cashbackSimuladoRef.value = nova
}

private fun assignVendaObjectD(
    ultimoRodapeRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    ultimoRodapeRef.value = nova
}

private fun assignVendaTextD(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaObjectE(
    ultimoRodapeRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    ultimoRodapeRef.value = nova
}

private fun assignVendaObjectF(
    cashbackSimuladoRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    cashbackSimuladoRef.value = nova
}

private fun assignVendaIndex(
    vCarrosselIndex: MutableIntState,
    index: Int,
) {
    // intValue writes the primitive Int directly, without boxing it.
    vCarrosselIndex.intValue = index
}

private fun assignClienteName(
    nomeCli: MutableState<String>,
    text: String,
) {
    nomeCli.value = text
}

private fun assignClienteList(
    resultados: MutableState<List<JSONObject>>,
    nova: List<JSONObject>,
) {
    resultados.value = nova
}

private fun assignClienteDoc(
    docCli: MutableState<String>,
    text: String,
) {
    docCli.value = text
}

private fun assignReciboTextA(
    result: MutableState<String>,
    text: String,
) {
    result.value = text
}

private fun assignReciboTextB(
    result: MutableState<String>,
    text: String,
) {
    result.value = text
}

/**
 * The generic return type lets a call stand in an expression of any type; the function always
 * throws and never returns.
 */
private fun <T : Throwable> rethrow(t: Throwable): T {
    throw t
}
