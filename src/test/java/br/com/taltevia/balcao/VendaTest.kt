/*
 * Tests for selling, the receipt, today's sales and the printer. Some drive MainActivity's screens
 * and others call the brain directly and assert on its JSON replies. lojaAberta seeds the server
 * with two products, a customer, a Pix key and an operator, syncs, and opens the caixa with 0,00,
 * so the drawer equals the cash taken. vendaFeita completes a cash sale without the UI, adiciona
 * types a code or name into the Vender field, and paga pays one form through the number panel.
 * Tests that type inside a dialog run at the narrow ESTREITO width.
 */
package br.com.taltevia.balcao

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Início, selling, the receipt, today's sales and the printer through MainActivity. */
class VendaTest : TesteDoApp() {
    // A text field in a dialog keeps Compose busy forever on screens wider than 320 dp under Robolectric
    // (robolectric/robolectric#8460): the tests that type in a dialog run at 320 dp.
    private companion object { const val ESTREITO = "w320dp-h780dp-xhdpi" }

    /**
     * Blocks the test thread until the brain answers, so each call's JSON reply can be read at
     * once.
     */
    private fun chama(funcao: String, vararg argumentos: String) = runBlocking { ponte(funcao, *argumentos) }

    /**
     * The store as the desktop keeps it (Arroz 25,90 and Feijão 8,50, ten of each; customer João; a Pix key; the
     * operator ana), synced, and this phone's caixa open with nothing in the drawer: selling needs it (venda_iniciar).
     */
    private fun lojaAberta() = entrarNaLoja { chave ->
        produto("Arroz 5kg", "789100", "10", minimo = "9")
        // Arroz has a minimum of 9 out of 10 in stock, so selling two of them puts it on Início's
        // low-stock list at 8 (mínimo 9).
        produto("Feijão", "789200", "10", preco = "8,50")
        pedir("/teste/loja", JSONObject().put("chave", chave).put("pix_chave", "loja@exemplo.com"))
        pedir("/teste/mudanca", JSONObject().put("chave", chave).put("tabela", "clientes").put("chave_linha", "c1")
            .put("dados", JSONObject().put("nome", "João Souza")))
        // The operator ana is used by cancelarConcluidaDevolveOEstoque, where an operator's cancel
        // needs a supervisor.
        pedir("/teste/usuario", JSONObject().put("chave", chave).put("login", "ana").put("nome", "Ana")
            .put("perfil", "OPERADOR").put("senha", "segredo2"))
        chama("sincronizar")
        // Opening with 0,00 makes the drawer equal the cash taken minus change, e.g. 50,00 − 30,00
        // = 20,00 in trocoSoNoDinheiro.
        chama("caixa_abrir", "0,00")
    }

    /** A sale made by the brain as the Vender screen would: the codes given, paid in cash. Gives its id. */
    private fun vendaFeita(vararg codigos: String): String {
        chama("venda_iniciar")
        codigos.forEach { chama("venda_adicionar", it, "1") }
        // Paying exactly what venda_situacao reports as missing leaves the sale fully paid, so
        // venda_concluir succeeds.
        chama("venda_pagar", "dinheiro", chama("venda_situacao").getString("falta"))
        return chama("venda_concluir").getString("venda_id")
    }

    private fun adiciona(codigo: String) {
        // onNode needs exactly one match, so this relies on the Vender screen having a single text
        // field.
        regra.onNode(hasSetTextAction()).performTextReplacement(codigo)
        toca("Adicionar")
    }

    /** Pays the open panel's form with [valor] typed on the number panel. */
    private fun paga(forma: String, valor: String, botao: String = "Lançar") {
        toca(forma)
        // Digits go in as cents: "1000" is R$ 10,00 and "5000" is R$ 50,00.
        teclas(valor)
        toca(botao)
    }

    @Test fun inicioMostraAsVendasDoDia() {
        lojaAberta()
        // The first sale is 2 × 25,90 + 8,50 = 60,30 and the second is 8,50, so the day totals
        // 68,80 across 2 sales. Arroz stock falls from 10 to 8.
        vendaFeita("789100", "789100", "789200")
        vendaFeita("789200")
        aba("Vender")
        aba("Início")
        espera("R$ 68,80")
        espera("2 venda(s)")
        espera("· Maria Silva")
        espera("• Arroz 5kg: 8 UN (mínimo 9)")
    }

    @Config(qualifiers = ESTREITO)
    @Test fun venderComVariosItensEPagamentos() {
        lojaAberta()
        aba("Vender")
        toca("Começar venda")
        espera("Bipe ou digite o produto")
        // The cart counts lines, not units: two Arroz make one line worth 51,80. Feijão added by
        // name and then by code brings it to 60,30 and then 68,80, and taking the Feijão line out
        // leaves 1 item.
        adiciona("789100")
        espera("1 item no carrinho")
        adiciona("789100")
        espera("R$ 51,80")
        adiciona("Feijão")
        espera("R$ 60,30")
        adiciona("789200")
        espera("R$ 68,80")
        toca("Feijão")
        toca("Tirar da venda")
        espera("1 item no carrinho")
        adiciona("Feijão")
        espera("2 itens no carrinho")
        toca("Cobrar")
        paga("Pix", "1000", "Mostrar QR do Pix")
        espera("Pix de R$ 10,00")
        toca("Pago, lançar")
        // The cart is 51,80 + 8,50 = 60,30. Pix 10,00 leaves 50,30 missing, and débito 20,00
        // leaves 30,30.
        espera("Pago R$ 10,00 de R$ 60,30")
        paga("Cartão de débito", "2000")
        espera("R$ 30,30")
        toca("Fiado")
        // Typing part of the name lists matching customers to choose from.
        regra.onNode(hasSetTextAction()).performTextReplacement("Jo")
        toca("João Souza")
        espera("Falta R$ 30,30.")
        teclas("1000")
        toca("Lançar")
        espera("R$ 20,30")
        // After 10,00 on fiado, 20,30 is missing; 50,00 in cash covers it with 50,00 − 20,30 =
        // 29,70 change.
        paga("Dinheiro", "5000")
        espera("Tudo pago")
        espera("R$ 29,70")
        toca("Concluir venda")
        espera("Venda 1")
        espera("Cliente: João Souza")
        toca("Nova venda")
        espera("Bipe ou digite o produto")
        toca("Cancelar")
        toca("Cancelar venda")
        espera("Pronto para vender")
    }

    @Test fun reciboImpressoECompartilhado() {
        lojaAberta()
        // The printer is chosen by address and name through the brain; termica() gives an object
        // whose texto() is read below as what was printed.
        chama("impressora_definir", "00:11:22:33:44:55", "MPT-II")
        val impresso = termica()
        aba("Vender")
        toca("Começar venda")
        espera("Bipe ou digite o produto")
        adiciona("789100")
        espera("1 item no carrinho")
        toca("Cobrar")
        toca("Dinheiro")
        toca("Lançar")
        espera("Tudo pago")
        toca("Concluir venda")
        toca("Imprimir")
        espera("Recibo enviado à impressora.")
        // The printer receives the receipt asynchronously, so the test waits for its last part
        // before reading it.
        regra.waitUntil(20_000) { "TOTAL" in impresso.texto() }
        val texto = impresso.texto()
        assertTrue(texto, texto.startsWith("\u001b@") && "Arroz 5kg" in texto && "TOTAL" in texto)
        toca("Abrir")
        // Sharing goes through a chooser intent, and the shared intent with the receipt text
        // travels in its EXTRA_INTENT.
        val escolha = shadowOf(regra.activity).nextStartedActivity
        val enviado = escolha.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertTrue(enviado.getStringExtra(Intent.EXTRA_TEXT)!!.contains("R$ 25,90"))
    }

    @Config(qualifiers = ESTREITO)
    @Test fun vendasDoDiaECancelarUmaConcluida() {
        lojaAberta()
        vendaFeita("789100", "789100")
        aba("Mais")
        toca("Vendas do dia")
        toca("Nº 1")
        toca("Cancelar venda")
        // Typing the reason in the dialog is why this test runs at the narrow width.
        regra.onNode(hasSetTextAction()).performTextReplacement("Cliente desistiu")
        toca("Cancelar a venda")
        espera("Venda 1 cancelada.")
        espera("0 vendas · R$ 0,00")
        espera("Cancelada")
    }

    /** A store whose setting is on shows Gelada/Natural; the choice holds for the items added after it,
     * up to the receipt. */
    @Test fun geladaValeParaOsProximosItens() {
        // lojaAberta gives back the store key, which is needed to switch the gelada setting on in
        // the middle of the sale.
        val chave = lojaAberta()
        aba("Vender")
        toca("Começar venda")
        adiciona("789100")
        espera("1 item no carrinho")
        // With the setting still off, the Gelada/Natural choice is not shown.
        assertTrue(regra.onAllNodes(hasText("Natural")).fetchSemanticsNodes().isEmpty())
        pedir("/teste/loja", JSONObject().put("chave", chave).put("gelada", "1"))
        chama("sincronizar")
        adiciona("789100")
        toca("Gelada")
        adiciona("789200")
        // The Gelada choice marks only the items added after it, so the Arroz added before it
        // stays unmarked.
        espera("Feijão (gelada)")
        toca("Natural")
        adiciona("789200")
        // Gelada and natural Feijão are separate lines, and the two Arroz share one: three items.
        espera("3 itens no carrinho")
        toca("Cobrar")
        // 100,00 in cash covers 51,80 + 2 × 8,50 = 68,80.
        paga("Dinheiro", "10000")
        toca("Concluir venda")
        espera("Obrigado pela preferência!")
        espera("Feijão (gelada)")
    }

    /** Two sales of the day: with no printer the app says so; with one, the sale chosen reprints its own receipt. */
    @Test fun reimprimeUmaVendaDoDia() {
        lojaAberta()
        vendaFeita("789100")
        vendaFeita("789200", "789200")
        aba("Mais")
        toca("Vendas do dia")
        toca("Nº 1")
        toca("Reimprimir")
        // With no printer chosen yet, the reprint is refused with this hint.
        espera("Escolha a impressora em Mais › Impressora.")
        chama("impressora_definir", "00:11:22:33:44:55", "MPT-II")
        val impresso = termica()
        toca("Reimprimir")
        espera("Recibo enviado à impressora.")
        regra.waitUntil(20_000) { "TOTAL" in impresso.texto() }
        val texto = impresso.texto()
        // The trailing space keeps "Venda 1 " from matching a longer sale number, and the absence
        // of "Venda 2" shows only the chosen sale was printed.
        assertTrue(texto, "Venda 1 " in texto && "R$ 25,90" in texto && "Venda 2" !in texto)
    }

    @Test fun impressoraEscolhidaImprimeOTeste() {
        val impresso = termica()
        lojaAberta()
        aba("Mais")
        espera("Impressora")
        // Several nodes read "Impressora", so the first one's click action is invoked directly.
        regra.onAllNodes(hasText("Impressora")).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        espera("Nenhuma ainda")
        toca("MPT-II")
        espera("Em uso")
        toca("Imprimir teste")
        espera("✓ Teste enviado.")
        regra.waitUntil(20_000) { "Impressora pronta!" in impresso.texto() }
    }

    /** Cash may pass what is missing and gives change, which leaves the drawer; other forms may not pass it. */
    @Test fun trocoSoNoDinheiro() {
        lojaAberta()
        chama("venda_iniciar")
        chama("venda_adicionar", "789100", "1")
        // Card and Pix amounts are checked against the 25,90 still missing, so 30,00 is refused
        // for both.
        assertEquals("Cartão de crédito não pode passar do que falta (R$ 25,90).",
            chama("venda_pagar", "credito", "30,00").getString("erro"))
        assertEquals("O Pix não pode passar do que falta (R$ 25,90).", chama("venda_pix", "30,00").getString("erro"))
        chama("venda_pagar", "debito", "5,90")
        // After 5,90 on débito, 20,00 is missing; 50,00 in cash gives 50,00 − 20,00 = 30,00
        // change, and the drawer holds 0,00 + 50,00 − 30,00 = 20,00.
        val s = chama("venda_pagar", "dinheiro", "50,00")
        assertEquals(listOf("0,00", "30,00"), listOf(s.getString("falta"), s.getString("troco")))
        // Once nothing is missing, any further payment is refused, even in cash.
        assertEquals("A venda já está paga.", chama("venda_pagar", "dinheiro", "1,00").getString("erro"))
        assertEquals("30,00", chama("venda_concluir").getString("troco"))
        assertEquals("20,00", chama("caixa_situacao").getString("gaveta"))
    }

    /** Credit (fiado) is refused without a customer; with one, the sale becomes the customer's debt. */
    @Test fun fiadoPedeOCliente() {
        lojaAberta()
        chama("venda_iniciar")
        chama("venda_adicionar", "789200", "1")
        // Without a customer, the fiado payment is refused.
        assertEquals("Escolha o cliente antes de lançar fiado.", chama("venda_pagar", "fiado", "8,50").getString("erro"))
        chama("venda_cliente", "c1")
        chama("venda_pagar", "fiado", "8,50")
        chama("venda_concluir")
        val devedor = chama("fiado_devedores").getJSONArray("devedores").getJSONObject(0)
        assertEquals(listOf("João Souza", "8,50"), listOf(devedor.getString("nome"), devedor.getString("saldo")))
    }

    /** An operator's cancel needs a supervisor's password; then the stock comes back and the cash leaves the drawer. */
    @Test fun cancelarConcluidaDevolveOEstoque() {
        lojaAberta()
        chama("entrar", "ana", "segredo2")
        val venda = vendaFeita("789100", "789100")
        // A sale made by the operator cannot be cancelled without supervisor credentials, and a
        // wrong password is refused.
        assertTrue(chama("venda_cancelar_concluida", venda, "Cliente desistiu").getBoolean("precisa_supervisor"))
        assertEquals("Usuário ou senha do supervisor não conferem.",
            chama("venda_cancelar_concluida", venda, "Cliente desistiu", "maria", "errada").getString("erro"))
        assertTrue(chama("venda_cancelar_concluida", venda, "Cliente desistiu", "maria", "segredo1").getBoolean("ok"))
        // Cancelling puts both Arroz back (8 + 2 = 10), takes the 51,80 back out of the drawer,
        // and removes the sale from today's count.
        assertEquals("10", chama("identificar_produto", "789100").getJSONObject("produto").getString("estoque"))
        assertEquals("0,00", chama("caixa_situacao").getString("gaveta"))
        assertEquals(0, chama("tela_inicio").getJSONObject("vendas").getJSONObject("hoje").getInt("vendas"))
    }

    /** Harmless slips (an unknown code, an empty cart, a payment of zero) leave the sale as it was. */
    @Test fun enganosNaoMexemNaVenda() {
        lojaAberta()
        aba("Vender")
        toca("Começar venda")
        espera("Bipe ou digite o produto")
        // With an empty cart, Cobrar is disabled.
        regra.onNode(hasText("Cobrar")).assertIsNotEnabled()
        adiciona("000")
        // An unknown code only shows a message and adds nothing.
        espera("Produto não encontrado: 000.")
        adiciona("789200")
        espera("1 item no carrinho")
        toca("Cobrar")
        toca("Dinheiro")
        toca("0")
        // With zero typed, Lançar stays disabled, and the brain also refuses a payment of 0,00.
        regra.onNode(hasText("Lançar")).assertIsNotEnabled()
        assertEquals("Digite o valor.", chama("venda_pagar", "dinheiro", "0,00").getString("erro"))
    }
}
