/*
 * Shares what every screen test needs: the compose rule, a python3 process serving the cloud API
 * on a loopback port, HTTP calls to that process, and helpers that find nodes by text and tap or
 * type. The helpers that act wait with espera first, because screens fill in after the app's
 * background work. entrarNaLoja chains novaLoja, the connect form, sign-in and the tour prompt. It
 * returns the store key that later pedir calls use to change that store. termica and produto set
 * up a printer and products outside the screens.
 */
package br.com.taltevia.balcao

import android.Manifest
import android.bluetooth.BluetoothManager
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import java.io.ByteArrayOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONObject
import org.junit.Rule
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.util.ReflectionHelpers

/**
 * The compose rule for MainActivity. Its effects and recomposer run on a StandardTestDispatcher: a coroutine that
 * resumes after ponte() waits in the test clock's queue and runs on the main thread when the clock advances
 * (waitUntil advances it a frame at a time), as on a phone. The rule's default, an unconfined dispatcher, resumes it
 * on the brain's thread, where it writes the screen's state and runs the recomposer beside the main thread's
 * composition: a screen left on "Abrindo a loja…", or "Compose did not get idle".
 */
@OptIn(ExperimentalTestApi::class)
fun regraDoApp() = createAndroidComposeRule<MainActivity>(StandardTestDispatcher())

/**
 * What the tests through MainActivity share: the cloud stand-in (stubs/nuvem.py) on 127.0.0.1, started once per
 * test JVM, and a user's moves on the screen.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
abstract class TesteDoApp {
    // JUnit makes a new rule for each test, so each test starts a fresh MainActivity. The process
    // behind url is shared by all tests in the JVM.
    @get:Rule val regra = regraDoApp()

    companion object {
        /** Starts a stand-in of stubs/ on a free port of 127.0.0.1 and gives its address. */
        fun ligar(script: String): String {
            val processo = ProcessBuilder("python3", script, "--porta", "0").start()
            // The process outlives each test, so it is destroyed only when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { processo.destroy() })
            return "http://127.0.0.1:" + processo.inputStream.bufferedReader().readLine().removePrefix("porta ")
        }

        // Lazy, so the process starts on first use and only once per JVM, however many test
        // classes read url.
        val url: String by lazy { ligar("stubs/nuvem.py") }

        /** A call to the cloud as the desktop or the store's site would make it. */
        fun pedir(caminho: String, corpo: JSONObject, endereco: String = url): JSONObject {
            // Every call is a POST with a JSON body. An error status makes inputStream throw,
            // which fails the test, and the reply must parse as a JSON object.
            val c = URL(endereco + caminho).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.outputStream.use { it.write(corpo.toString().toByteArray()) }
            return JSONObject(c.inputStream.bufferedReader().readText())
        }
    }

    // Polls until some node contains the text as a substring. waitUntil throws after tempo
    // milliseconds.
    fun espera(texto: String, tempo: Long = 20_000) =
        regra.waitUntil(tempo) { regra.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    // Unlike espera, this matches the whole text. It also passes at once if the text never showed.
    fun some(texto: String) =
        regra.waitUntil(20_000) { regra.onAllNodes(hasText(texto)).fetchSemanticsNodes().isEmpty() }

    /** Taps the last node with this text (a panel's button comes after the screen's). */
    fun toca(texto: String) {
        espera(texto)
        // The last match is tapped because a dialog's button comes after a screen button with the
        // same label.
        regra.onAllNodes(hasText(texto)).onLast().performClick()
    }

    /** Types on the number panel, key by key. */
    fun teclas(numero: String) = numero.forEach { toca(it.toString()) }

    // performTextInput adds to whatever the field already holds, so a field that starts filled
    // needs troca.
    fun digita(rotulo: String, texto: String) =
        regra.onNode(hasSetTextAction() and hasText(rotulo)).performTextInput(texto)

    /** Replaces a field's text (one that starts filled, as the connect form's Servidor). */
    fun troca(rotulo: String, texto: String) =
        regra.onNode(hasSetTextAction() and hasText(rotulo)).performTextReplacement(texto)

    // The back press is dispatched on the UI thread, the same way EstoqueTest does it inline.
    fun voltar() = regra.activity.runOnUiThread { regra.activity.onBackPressedDispatcher.onBackPressed() }

    /** Opens a tab of the bottom bar. */
    fun aba(nome: String) = regra.onAllNodes(hasText(nome) and hasClickAction())[0].performClick()

    /**
     * A new store ([novaLoja]); this phone joins it by typed address and invite, signs in, declines the tour and runs [antes]. Gives the store's key.
     */
    fun entrarNaLoja(antes: (chave: String) -> Unit = {}): String {
        val chave = novaLoja()
        toca("Conectar digitando o endereço (suporte)")
        troca("Servidor", url)
        // The token comes from a new invite for this store, requested from the cloud.
        digita("Token (se a loja exigir)", pedir("/teste/convite", JSONObject().put("chave", chave)).getString("token"))
        toca("Conectar")
        espera("Entre com o seu usuário do Gestão.")
        digita("Usuário ou e-mail", "maria")
        digita("Senha", "segredo1")
        toca("Entrar")
        // toca waits for Agora não to appear, so antes runs only after sign-in has finished.
        toca("Agora não")
        antes(chave)
        return chave
    }

    /** A new store of the cloud, as the desktop makes it, with the user maria/segredo1 (DONO). Gives its key. */
    fun novaLoja(): String {
        // Eleven digits taken from the clock give each store its own document. For example,
        // nanoTime 1234567890123456 gives 67890123456, and a short value such as 42 is padded to
        // 00000000042.
        val documento = (System.nanoTime() % 100_000_000_000L).toString().padStart(11, '0')
        val chave = pedir("/contas", JSONObject().put("loja", "Loja").put("documento", documento)
            .put("email", "a@b.c").put("login", "dono")).getString("chave")
        // The account is made with the login dono. maria is added afterwards as a DONO user, and
        // she is the user the sign-in helpers use.
        pedir("/teste/usuario", JSONObject().put("chave", chave).put("login", "maria").put("nome", "Maria Silva")
            .put("perfil", "DONO").put("senha", "segredo1"))
        return chave
    }

    /** A paired Bluetooth printer "MPT-II" on this phone; gives the bytes the app writes to it (one print per call). */
    fun termica(): ByteArrayOutputStream {
        // Grants the connect permission, enables the adapter and pairs a device named MPT-II at
        // the address FiscalTest hands to impressora_definir.
        shadowOf(regra.activity.application).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT)
        val adaptador = regra.activity.getSystemService(BluetoothManager::class.java)!!.adapter
        shadowOf(adaptador).setEnabled(true)
        val aparelho = ShadowBluetoothDevice.newInstance("00:11:22:33:44:55")
        shadowOf(aparelho).setName("MPT-II")
        shadowOf(adaptador).setBondedDevices(setOf(aparelho))
        // Robolectric keeps one socket, closed after each print: a fresh one for the next.
        ReflectionHelpers.setStaticField(ShadowBluetoothDevice::class.java, "bluetoothSocket", null)
        // The socket's sink receives what the app writes. A daemon thread copies it into the
        // returned buffer as it arrives, so tests poll the buffer, and the thread ends with the
        // JVM.
        val saida = shadowOf(aparelho.createRfcommSocketToServiceRecord(UUID.randomUUID())).outputStreamSink
        return ByteArrayOutputStream().also { bytes -> thread(isDaemon = true) { runCatching { saida.copyTo(bytes) } } }
    }

    // ISO-8859-1 maps each byte to exactly one char, so any printer bytes read back without
    // decoding errors.
    fun ByteArrayOutputStream.texto() = String(toByteArray(), Charsets.ISO_8859_1)

    /** A product as the desktop would have it (the brain's own call, outside the screens). Gives its id. */
    fun produto(descricao: String, barras: String, estoque: String, minimo: String = "0", preco: String = "25,90") =
        runBlocking {
            // The fields travel as one JSON string, with comma decimals such as "25,90".
            ponte("produto_criar", JSONObject().put("descricao", descricao).put("codigo_barras", barras)
                .put("unidade", "UN").put("preco_venda", preco).put("estoque", estoque).put("estoque_minimo", minimo)
                .toString())
        }.getString("id")
}
