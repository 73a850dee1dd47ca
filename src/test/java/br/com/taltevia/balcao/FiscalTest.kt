/*
 * Drives NFC-e issuing and setup. Each test joins a new store and, before the screens load, gives
 * it fiscal data on the cloud, syncs, points the app at a SEFAZ address, adds a product and opens
 * the till. Certificates are made at run time by a python3 script, so the valid, expired and
 * wrong-password cases need no files. FORA_DO_AR is an address that gets no SEFAZ reply, which
 * leaves notes pending. enderecoDaSefaz later switches to the working address so they can be
 * transmitted.
 */
package br.com.taltevia.balcao

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performTextReplacement
import com.chaquo.python.Python
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The sale's NFC-e and its DANFE, and the NFC-e setup, with the SEFAZ stand-in on 127.0.0.1. A 320dp-wide
 * phone: wider, Robolectric measures a dialog's text field at two widths in turn, forever (robolectric#8460).
 */
@Config(qualifiers = "w320dp-h780dp-xhdpi")
class FiscalTest : TesteDoApp() {
    companion object {
        /**
         * Lazy and once per JVM, like url: a second python3 process on its own free port.
         */
        val sefaz: String by lazy { ligar("stubs/sefaz.py") }
        const val FORA_DO_AR = "http://127.0.0.1:1"
    }

    /** An A1 certificate (e-CNPJ of the store) made now, valid for [dias] more days (negative: expired). */
    private fun certificado(senha: String, dias: Int = 365): File {
        val arquivo = File.createTempFile("certificado", ".pfx")
        // The script writes a self-signed RSA key and certificate, with the store name and CNPJ in
        // the subject. It is valid from 30 days ago to dias days ahead, so dias = -1 gives an
        // already expired certificate. The PKCS#12 file is locked with senha.
        val script = """
            import sys, datetime as d
            from cryptography import x509
            from cryptography.hazmat.primitives import hashes
            from cryptography.hazmat.primitives.asymmetric import rsa
            from cryptography.hazmat.primitives.serialization import pkcs12, BestAvailableEncryption
            k = rsa.generate_private_key(public_exponent=65537, key_size=2048)
            n = x509.Name([x509.NameAttribute(x509.NameOID.COMMON_NAME, "LOJA TESTE LTDA:12345678000195")])
            t = d.datetime.now(d.timezone.utc)
            c = (x509.CertificateBuilder().subject_name(n).issuer_name(n).public_key(k.public_key()).serial_number(1)
                 .not_valid_before(t - d.timedelta(days=30)).not_valid_after(t + d.timedelta(days=int(sys.argv[3])))
                 .sign(k, hashes.SHA256()))
            open(sys.argv[1], "wb").write(pkcs12.serialize_key_and_certificates(
                b"a1", k, c, None, BestAvailableEncryption(sys.argv[2].encode())))
        """.trimIndent()
        val feito = ProcessBuilder("/usr/bin/python3", "-c", script, arquivo.path, senha, dias.toString())
            .inheritIO().start().waitFor()
        // The file, password and day count reach the script as sys.argv[1..3]. Any nonzero exit
        // fails the test here.
        assertEquals(0, feito)
        return arquivo
    }

    /** The store's data as the desktop keeps them in the cloud, synced here; SEFAZ's address in the setting. */
    private fun lojaFiscal(chave: String, sefazUrl: String = sefaz) {
        // The CNPJ matches the one in the certificate's subject. sincronizar then brings these
        // data to the phone.
        pedir("/teste/loja", JSONObject().put("chave", chave).put("cnpj", "12.345.678/0001-95").put("uf", "SP")
            .put("cidade", "Campinas").put("endereco", "Rua A, 10"))
        runBlocking { ponte("sincronizar") }
        enderecoDaSefaz(sefazUrl)
        produto("Arroz 5kg", "789100", "10")
        // The till opens with 0,00 so that a sale can be rung up.
        runBlocking { ponte("caixa_abrir", "0,00") }
    }

    /**
     * Written through the Python module rather than a screen, so a test can change the address
     * partway through, as configuraANfceETransmiteAsPendentes does before Transmitir agora.
     */
    private fun enderecoDaSefaz(endereco: String) =
        Python.getInstance().getModule("ponte_base").callAttr("definir_config", "sefaz_url", endereco)

    /** A sale of one item paid in cash on the Vender tab, then the receipt's 2ª via button (the NFC-e). */
    private fun venderEEmitir() {
        digita("Código ou nome", "789100")
        toca("Adicionar")
        espera("1 item no carrinho")
        toca("Cobrar")
        toca("Dinheiro")
        toca("Lançar")
        espera("Tudo pago")
        toca("Concluir venda")
        toca("2ª via")
    }

    private fun importar(senha: String, pfx: File) {
        troca("Senha", senha)
        toca("Escolher .pfx")
        val atividade = shadowOf(regra.activity)
        // Answers the file picker opened by Escolher .pfx with the certificate's file URI.
        atividade.receiveResult(atividade.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(pfx)))
    }

    @Test fun vendaEmiteANfceEImprimeODanfe() {
        entrarNaLoja { chave ->
            lojaFiscal(chave)
            runBlocking { ponte("certificado_importar", certificado("segredo").path, "segredo") }
        }
        // The printer address is the same one termica pairs, so the DANFE lands in its buffer.
        runBlocking { ponte("impressora_definir", "00:11:22:33:44:55", "Térmica") }
        aba("Vender")
        toca("Começar venda")
        // Two sales in a row must get notes 1 and 2 of series 1. termica runs once per sale
        // because each print closes the socket.
        for (numero in 1..2) {
            val impressos = termica()
            venderEEmitir()
            espera("NFC-e $numero (série 1) autorizada.")
            espera("Protocolo de autorização")
            // The printed text is matched without its accented ending, so the check does not
            // depend on how the app encodes ç and ã.
            regra.waitUntil(20_000) { "Protocolo de autoriza" in impressos.texto() }
            // Nova venda is tapped only after the busy notice has gone.
            some("Aguarde terminar a impressão/emissão…")
            toca("Nova venda")
        }
    }

    @Test fun configuraANfceETransmiteAsPendentes() {
        entrarNaLoja { lojaFiscal(it, FORA_DO_AR) }
        aba("Mais")
        toca("NFC-e")
        toca("Importar certificado")
        importar("segredo", certificado("segredo"))
        espera("CNPJ 12.345.678/0001-95")
        // Series 2 and production are read back through fiscal_situacao as "producao 2".
        troca("Série da NFC-e", "2")
        toca("Produção")
        toca("Ligar em produção")
        digita("CSC", "123456ABCDEF")
        digita("ID", "1")
        toca("Salvar configuração")
        espera("Configuração salva.")
        espera("Guardado")
        val lida = runBlocking { ponte("fiscal_situacao") }
        assertEquals("producao 2", lida.getString("ambiente") + " " + lida.getInt("serie"))
        // A sale whose note found SEFAZ out of reach waits here until it is transmitted.
        runBlocking {
            // A whole sale made through ponte: each list is a call name followed by its arguments.
            // With SEFAZ unreachable, its note stays pending.
            listOf(listOf("venda_iniciar"), listOf("venda_adicionar", "789100", "1"), listOf("venda_pagar", "dinheiro", "25,90"),
                listOf("venda_concluir"), listOf("nfce_emitir")).forEach { ponte(it[0], *it.drop(1).toTypedArray()) }
        }
        voltar()
        toca("NFC-e")
        espera(" aguardando a SEFAZ")
        // Switching to the working SEFAZ before Transmitir agora lets the one pending note go
        // through.
        enderecoDaSefaz(sefaz)
        toca("Transmitir agora")
        espera("1 transmitida(s), 0 restante(s).")
        espera(" — tudo transmitido")
    }

    @Test fun certificadoComSenhaErradaOuVencidoFicaDeFora() {
        entrarNaLoja { lojaFiscal(it) }
        aba("Mais")
        toca("NFC-e")
        toca("Importar certificado")
        // A wrong password and an expired certificate are each refused with their own message.
        // Cancelar then leaves the phone unconfigured.
        importar("errada", certificado("segredo"))
        espera("Senha errada, ou o arquivo não é um certificado A1 (.pfx).")
        importar("segredo", certificado("segredo", dias = -1))
        espera("Este certificado venceu em")
        toca("Cancelar")
        espera("Configure a NFC-e deste celular")
    }

    @Test fun semASefazANotaFicaPendenteAteTransmitir() {
        entrarNaLoja { chave ->
            lojaFiscal(chave, FORA_DO_AR)
            runBlocking { ponte("certificado_importar", certificado("segredo").path, "segredo") }
        }
        aba("Vender")
        toca("Começar venda")
        venderEEmitir()
        // With no SEFAZ reply, the note is issued in contingency, and the DANFE says so.
        espera("NFC-e 1 (série 1) emitida em contingência. Transmita em até 24 horas.")
        espera("EMITIDA EM CONTINGÊNCIA")
        toca("Nova venda")
        aba("Mais")
        toca("NFC-e")
        toca("Transmitir agora")
        // Transmitting fails again, and the note stays pending.
        espera("A SEFAZ não respondeu. As notas continuam guardadas; tente de novo mais tarde.")
        espera(" aguardando a SEFAZ")
    }

    @Test fun serieForaDaFaixaMostraORecado() {
        entrarNaLoja()
        aba("Mais")
        toca("NFC-e")
        espera("Série da NFC-e")
        val serie = regra.onNode(hasSetTextAction() and hasText("Série da NFC-e"))
        // An empty series disables the save button. 1000 enables it but is refused, because the
        // range is 0 to 999.
        serie.performTextReplacement("")
        regra.onAllNodes(hasText("Salvar configuração")).onLast().assertIsNotEnabled()
        serie.performTextReplacement("1000")
        toca("Salvar configuração")
        espera("A série é um número de 0 a 999.")
    }
}
