/*
 * UI tests for the site-orders screen. pedido pays the store onto the Master plan, syncs, places a
 * two-pizza order on the server's site endpoint, then opens Mais › Pedidos do site and waits for
 * the customer's name. Each test goes on from that order through the screen's actions and checks
 * the messages and status lines, along with the intent the app starts for WhatsApp.
 */
package br.com.taltevia.balcao

import android.content.Intent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onLast
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Site orders (accept, advance, receive, Pix, WhatsApp, cancel) through MainActivity: the store on the Master plan, an order placed on its site. */
class PedidosTest : TesteDoApp() {

    /** The store paid on Master (the test's own call), synced; one order of 2 × Pizza 12,50 paid [pagamento]. */
    private fun pedido(pagamento: String) {
        entrarNaLoja { chave ->
            pedir("/teste/pagar", JSONObject().put("chave", chave).put("plano", "master"))
            // The sync comes after the plan change so the phone sees the Master plan before the
            // order is placed.
            runBlocking { ponte("sincronizar") }
            pedir("/site/pedidos", JSONObject().put("chave", chave).put("cliente", "Carla Dias")
                .put("telefone", "(11) 98888-7777").put("endereco", "Rua A, 10").put("pagamento", pagamento)
                .put("itens", JSONArray().put(JSONObject().put("descricao", "Pizza").put("quantidade", 2).put("preco", "12.50"))))
        }
        aba("Mais")
        some("Master")
        toca("Pedidos do site")
        espera("Carla Dias")
    }

    @Test fun pedidoNaEntregaAceitarAvancarReceberEWhatsapp() {
        pedido("na_entrega")
        espera("2 × Pizza")
        toca("Aceitar pedido")
        espera("Pedido aceito.")
        toca("Começar o preparo")
        espera("Pedido 1: em preparo.")
        toca("Receber")
        toca("Crédito")
        toca("Receber")
        espera("Pedido 1 recebido.")
        espera("Na entrega · recebido")
        toca("WhatsApp")
        // The app starts the activity asynchronously, so the test waits until Robolectric has
        // recorded one.
        regra.waitUntil(20_000) { shadowOf(regra.activity).peekNextStartedActivity() != null }
        val aberto = shadowOf(regra.activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, aberto.action)
        // The order's phone "(11) 98888-7777" appears as its digits after 55: 5511988887777.
        assertTrue(aberto.dataString!!.startsWith("https://wa.me/5511988887777?text="))
    }

    @Test fun pedidoPixConfirmarELancarAVenda() {
        pedido("pix")
        espera("Pix · aguardando confirmação")
        toca("Confirmar Pix")
        espera("Pix confirmado.")
        toca("Lançar venda do Pix")
        espera("Venda do Pix do pedido 1 lançada.")
        espera("Pix · venda lançada")
    }

    // A text field in a dialog keeps Compose busy on screens wider than 320 dp under Robolectric (see VendaTest).
    @Config(qualifiers = "w320dp-h780dp-xhdpi")
    @Test fun cancelarPedidoPedeOMotivo() {
        pedido("na_entrega")
        toca("Cancelar pedido")
        espera("Cancelar o pedido 1?")
        // The last match is the dialog's confirm button, since the screen's own button has the
        // same text; it stays disabled until a reason is typed.
        regra.onAllNodes(hasText("Cancelar pedido") and hasClickAction()).onLast().assertIsNotEnabled()
        digita("Motivo", "Sem entregador agora")
        toca("Cancelar pedido")
        espera("Pedido cancelado.")
        espera("Cancelado")
    }
}
