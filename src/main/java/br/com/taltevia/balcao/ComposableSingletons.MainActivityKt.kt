/*
 * Keeps the app's fixed on-screen text as ready-made composable lambdas, each created once when
 * the object is first used and then reused on every recomposition. Most lambdas emit a single
 * Text. Those with a RowScope receiver fit the content slot of Material buttons, and those without
 * a receiver fit the label slot of text fields. The one larger entry, passosParaConectar, lays out
 * a numbered three-step guide. Nothing here holds state, so the values can be read in any order.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * As an object, its vals are initialized only once, so each lambda keeps the same identity across
 * recompositions wherever it is passed.
 */
object ComposableSingletonsMainActivityKt {

    /**
     * The receiver type decides where a label can go: a RowScope lambda cannot be passed where a
     * plain () -> Unit is expected, or the reverse, so changing a type here also means changing
     * its call site.
     */
    internal val textoEntendi: @Composable RowScope.() -> Unit = { Text("Entendi") }

    internal val textoTentarDeNovo: @Composable RowScope.() -> Unit = { Text("Tentar de novo") }

    /**
     * The ColumnScope receiver lets this be dropped into a slot that provides a column scope, such
     * as a Card's content. It adds its own padded Column and spaces the steps 10 dp apart.
     */
    internal val passosParaConectar: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Each pair holds the number shown and its instruction, and list order is
                    // display order. To add a step, append a pair with the next number.
                    for ((num, texto) in listOf(
                        "1" to "No computador, abra o Gestão › Configurações › Nuvem.",
                        "2" to "Toque em “Conectar um celular”: aparece um QR.",
                        "3" to "Aqui, toque no botão abaixo e aponte a câmera para o QR.",
                    )) {
                        // Top alignment keeps the number beside the first line when an instruction
                        // wraps onto several lines.
                        Row(verticalAlignment = Alignment.Top) {
                            // The fixed 24 dp width and the monospaced font make every instruction
                            // start at the same x, so "1" and "3" take the same slot.
                            Text(num, Modifier.width(24.dp), color = azulBalcao, fontWeight = FontWeight.Bold, fontFamily = fonteMono)
                            Text(texto, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
    }

    internal val textoCriarContaSemComputador: @Composable RowScope.() -> Unit = { Text("Sem computador? Criar conta grátis") }

    internal val textoEnderecoNuvem: @Composable () -> Unit = { Text("Endereço da nuvem") }

    internal val textoTokenLoja: @Composable () -> Unit = { Text("Token da loja") }

    internal val textoNumeroCaixa: @Composable () -> Unit = { Text("Número do caixa (vazio: o app escolhe)") }

    internal val textoConectar: @Composable RowScope.() -> Unit = { Text("Conectar") }

    internal val textoPin: @Composable () -> Unit = { Text("PIN") }

    /**
     * This has the same wording as textoEntrarComDigitalNaSenha but is a separate value, so either
     * can be reworded alone.
     */
    internal val textoEntrarComDigitalNoPin: @Composable RowScope.() -> Unit = { Text("Entrar com a digital") }

    internal val textoEntrarComUsuarioESenha: @Composable RowScope.() -> Unit = { Text("Entrar com usuário e senha") }

    internal val textoUsuario: @Composable () -> Unit = { Text("Usuário") }

    internal val textoSenha: @Composable () -> Unit = { Text("Senha") }

    internal val textoEntrarComDigitalNaSenha: @Composable RowScope.() -> Unit = { Text("Entrar com a digital") }

    internal val textoUsarPin: @Composable RowScope.() -> Unit = { Text("Usar o PIN") }

    internal val textoAbrirCaixa: @Composable RowScope.() -> Unit = { Text("Abrir o caixa") }

    internal val textoVerEstoque: @Composable RowScope.() -> Unit = { Text("Ver o estoque") }

    internal val textoVender: @Composable RowScope.() -> Unit = { Text("Vender") }

    internal val textoPinDeAbertura: @Composable () -> Unit = { Text("PIN de abertura") }

    /**
     * The 4-to-6-digit rule appears here only as label text, so whatever checks the PIN must be
     * kept in agreement with it.
     */
    internal val textoPinNovo: @Composable () -> Unit = { Text("PIN novo (4 a 6 números)") }

    internal val textoGuardarPin: @Composable RowScope.() -> Unit = { Text("Guardar PIN") }

    internal val textoTirarPin: @Composable RowScope.() -> Unit = { Text("Tirar o PIN") }

    internal val textoFechar: @Composable RowScope.() -> Unit = { Text("Fechar") }

    internal val textoEscolherPlano: @Composable RowScope.() -> Unit = { Text("Escolher o plano") }

    internal val textoSair: @Composable RowScope.() -> Unit = { Text("Sair") }

    internal val textoContaCriada: @Composable () -> Unit = { Text("Conta criada: 15 dias grátis") }

    internal val textoComecar: @Composable RowScope.() -> Unit = { Text("Começar") }

    internal val textoCopiarChave: @Composable RowScope.() -> Unit = { Text("Copiar a chave") }

    internal val textoNomeLoja: @Composable () -> Unit = { Text("Nome da loja") }

    internal val textoCpfCnpj: @Composable () -> Unit = { Text("CPF ou CNPJ") }

    internal val textoEmail: @Composable () -> Unit = { Text("E-mail (chegam as cobranças)") }

    internal val textoWhatsapp: @Composable () -> Unit = { Text("WhatsApp") }

    internal val textoNomeDono: @Composable () -> Unit = { Text("Seu nome") }

    internal val textoUsuarioDono: @Composable () -> Unit = { Text("Usuário") }

    /**
     * Likewise, the six-character minimum is stated only in this label text.
     */
    internal val textoSenhaDono: @Composable () -> Unit = { Text("Senha (6 ou mais)") }

    /**
     * Like every RowScope entry, this only supplies the text. What the button does is decided
     * where it is used.
     */
    internal val textoLerTermos: @Composable RowScope.() -> Unit = { Text("Ler os Termos de Uso") }
}
