/*
 * Exercises the stock screens as a user. Each test joins a new store, seeds products through
 * produto before the Estoque tab opens, then taps, types and waits for the texts that prove the
 * result. Activities the app launches, such as the gallery, the camera or the share sheet, are
 * answered or inspected through Robolectric's shadow of the activity. Each result is delivered
 * after the tap that starts its activity.
 */
package br.com.taltevia.balcao

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Stock (list, scanning, register, product sheet, count, goods receipt, shopping list) through MainActivity, signed in to a store of the cloud stand-in on 127.0.0.1. */
class EstoqueTest : TesteDoApp() {
    /** Joins a new store of the cloud, signs in, runs [antes], opens the Estoque tab. */
    private fun entrarNoEstoque(antes: () -> Unit = {}) {
        // antes runs inside entrarNaLoja after sign-in, so the products exist before the tab first
        // loads.
        entrarNaLoja { antes() }
        aba("Estoque")
        espera("Cadastrar produto")
    }

    @Test fun listaEBuscaDoEstoque() {
        entrarNoEstoque {
            produto("Arroz 5kg", "789100", "3", "5")
            produto("Feijão", "789200", "10", "2")
        }
        // The first product gets code 1 and the default price 25,90. Arroz, with stock 3 and
        // minimum 5, is flagged as below its minimum.
        espera("cód 1 · R$ 25,90")
        espera("abaixo do mínimo")
        // Searching by barcode narrows the list to Feijão alone.
        digita("Buscar por nome ou código", "789200")
        some("Arroz 5kg")
        espera("Feijão")
    }

    @Test fun biparDigitadoAbreAFichaOuOCadastro() {
        entrarNoEstoque {
            produto("Arroz 5kg", "789100", "3", "5")
        }
        regra.onNode(hasContentDescription("Bipar")).performClick()
        // The code is typed into the scanner's field. An unregistered code offers the register
        // form with that code already filled in.
        digita("Ou digite o código", "000111")
        regra.onNode(hasContentDescription("Procurar o código")).performClick()
        espera("Código 000111 não cadastrado")
        toca("Cadastrar")
        espera("Código 000111")
        // Back leaves the register form. A registered code then opens the product sheet, which
        // shows Preço de venda.
        regra.activity.runOnUiThread { regra.activity.onBackPressedDispatcher.onBackPressed() }
        regra.onNode(hasContentDescription("Bipar")).performClick()
        digita("Ou digite o código", "789100")
        regra.onNode(hasContentDescription("Procurar o código")).performClick()
        espera("Preço de venda")
    }

    @Test fun cadastroAbreAFicha() {
        entrarNoEstoque()
        toca("Cadastrar produto")
        digita("Descrição", "Café 500g")
        digita("Código de barras", "7891234")
        // The value 12,5 comes back on the sheet as R$ 12,50.
        digita("Preço de venda (R\$)", "12,5")
        toca("Salvar")
        espera("R$ 12,50")
        espera("7891234")
    }

    @Test fun fichaMudaPrecoEstoqueEFoto() {
        entrarNoEstoque {
            produto("Arroz 5kg", "789100", "3", "5")
        }
        toca("Arroz 5kg")
        toca("Mudar preço")
        // The number panel fills from the cents, so the keys 3290 show up as R$ 32,90.
        teclas("3290")
        toca("Mudar preço")
        espera("R$ 32,90")
        toca("Ajustar estoque")
        // Typing 7 sets the stock to 7 units, not to 3 + 7.
        teclas("7")
        toca("Ajustar")
        espera("7 UN")
        val imagem = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)
        // A real PNG on disk, so the gallery result points to a readable image.
        val png = File.createTempFile("foto", ".png").apply { outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) } }
        val atividade = shadowOf(regra.activity)
        toca("Colocar foto")
        toca("Da galeria")
        // The gallery intent that the app started is answered with the PNG's file URI.
        atividade.receiveResult(atividade.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(png)))
        toca("Remover a foto")
        toca("Remover")
        toca("Colocar foto")
        toca("Tirar foto")
        // The camera result carries a bitmap in the data extra instead of a URI. Afterwards the
        // button reads Trocar a foto.
        atividade.receiveResult(atividade.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().putExtra("data", imagem))
        espera("Trocar a foto")
    }

    @Test fun contagemConfereAjustaEVoltaALista() {
        entrarNoEstoque {
            produto("Arroz 5kg", "789100", "3", "5")
        }
        toca("Contagem")
        toca("Arroz 5kg")
        // A count of 9 against 3 in stock gives the +6 difference shown before confirming.
        teclas("9")
        toca("Anotar")
        toca("Conferir (1)")
        espera("+6")
        toca("Confirmar ajuste")
        espera("1 ajustado(s), 0 já batiam.")
        // Back after the adjustment shows the list reloaded: nothing counted any more.
        regra.activity.runOnUiThread { regra.activity.onBackPressedDispatcher.onBackPressed() }
        espera("contar")
    }

    @Test fun entradaLancaNoEstoque() {
        entrarNoEstoque {
            produto("Arroz 5kg", "789100", "3", "5")
        }
        toca("Entrada")
        digita("Código de barras ou nome", "789100")
        toca("Juntar")
        teclas("4")
        toca("Avançar para o custo")
        teclas("1200")
        toca("Juntar à entrada")
        // The keys 1200 on the panel give a cost of R$ 12,00.
        espera("Custo R$ 12,00")
        toca("Confirmar entrada (1)")
        espera("Entrada lançada: 1 produto(s) no estoque.")
    }

    @Test fun listaDeComprasEnviaOPedido() {
        entrarNoEstoque {
            produto("Arroz 5kg", "789100", "1", "5")
        }
        toca("Compras")
        // Stock 1 against a minimum of 5 puts the product on the list, and the order asks for the
        // 4 missing units.
        espera("Tem 1 · mín. 5")
        toca("Enviar pedido")
        val atividade = shadowOf(regra.activity)
        // The share sheet starts after the app's own work, so the test waits for a started
        // activity. That activity is a chooser whose EXTRA_INTENT carries the order text.
        regra.waitUntil(20_000) { atividade.peekNextStartedActivity() != null }
        val envio = atividade.nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(envio.getStringExtra(Intent.EXTRA_TEXT)!!.contains("- Arroz 5kg: 4 UN"))
    }
}
