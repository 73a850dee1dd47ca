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
 * Each value is a fixed composable with no captured state, so every use shares one instance.
 * RowScope receivers fit row-based content slots and plain lambdas fit label slots, so a value
 * cannot be moved to a slot of the other shape.
 */
object ComposableSingletonsMainActivityKt {

    internal val `lambda$-946944156`: @Composable RowScope.() -> Unit = { Text("Entendi") }

    internal val `lambda$1360862257`: @Composable RowScope.() -> Unit = { Text("Tentar de novo") }

    internal val `lambda$-805607850`: @Composable ColumnScope.() -> Unit = {
        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // The pairs are shown in list order, so the steps must stay in the order they
                    // are followed. The number is kept as text rather than derived from the index.
                    for ((num, texto) in listOf(
                        "1" to "No computador, abra o Gestão › Configurações › Nuvem.",
                        "2" to "Toque em “Conectar um celular”: aparece um QR.",
                        "3" to "Aqui, toque no botão abaixo e aponte a câmera para o QR.",
                    )) {
                        // Top alignment keeps the number beside the first line when a step's text
                        // wraps.
                        Row(verticalAlignment = Alignment.Top) {
                            // The fixed 24.dp width keeps every step's text starting at the same
                            // x, whatever the digit.
                            Text(num, Modifier.width(24.dp), color = azulBalcao, fontWeight = FontWeight.Bold, fontFamily = fonteMono)
                            Text(texto, style = MaterialTheme.typography.bodyLarge)
                        }
                    }
                }
    }

    internal val `lambda$1309846102`: @Composable RowScope.() -> Unit = { Text("Sem computador? Criar conta grátis") }

    internal val `lambda$966735449`: @Composable () -> Unit = { Text("Endereço da nuvem") }

    internal val `lambda$564838096`: @Composable () -> Unit = { Text("Token da loja") }

    internal val `lambda$737252177`: @Composable () -> Unit = { Text("Número do caixa (vazio: o app escolhe)") }

    internal val `lambda$-682248529`: @Composable RowScope.() -> Unit = { Text("Conectar") }

    internal val `lambda$1365660164`: @Composable () -> Unit = { Text("PIN") }

    internal val `lambda$-394316617`: @Composable RowScope.() -> Unit = { Text("Entrar com a digital") }

    internal val `lambda$1984893863`: @Composable RowScope.() -> Unit = { Text("Entrar com usuário e senha") }

    internal val `lambda$1564512909`: @Composable () -> Unit = { Text("Usuário") }

    internal val `lambda$-892008572`: @Composable () -> Unit = { Text("Senha") }

    /**
     * This shares its text with the value above but is a separate value, so editing one leaves the
     * other unchanged. The same holds for the two "Usuário" labels.
     */
    internal val `lambda$646481408`: @Composable RowScope.() -> Unit = { Text("Entrar com a digital") }

    internal val `lambda$1361986754`: @Composable RowScope.() -> Unit = { Text("Usar o PIN") }

    internal val `lambda$-208391388`: @Composable RowScope.() -> Unit = { Text("Abrir o caixa") }

    internal val `lambda$432394896`: @Composable RowScope.() -> Unit = { Text("Ver o estoque") }

    internal val `lambda$2099482016`: @Composable RowScope.() -> Unit = { Text("Vender") }

    internal val `lambda$-1663450293`: @Composable () -> Unit = { Text("PIN de abertura") }

    /**
     * The 4 to 6 digit rule is only stated here; nothing in this object enforces it.
     */
    internal val `lambda$1840905436`: @Composable () -> Unit = { Text("PIN novo (4 a 6 números)") }

    internal val `lambda$-1345924297`: @Composable RowScope.() -> Unit = { Text("Guardar PIN") }

    internal val `lambda$839983210`: @Composable RowScope.() -> Unit = { Text("Tirar o PIN") }

    internal val `lambda$-419657503`: @Composable RowScope.() -> Unit = { Text("Fechar") }

    internal val `lambda$-548121368`: @Composable RowScope.() -> Unit = { Text("Escolher o plano") }

    internal val `lambda$-1058379816`: @Composable RowScope.() -> Unit = { Text("Sair") }

    internal val `lambda$764739217`: @Composable () -> Unit = { Text("Conta criada: 15 dias grátis") }

    internal val `lambda$1292108413`: @Composable RowScope.() -> Unit = { Text("Começar") }

    internal val `lambda$-1116348404`: @Composable RowScope.() -> Unit = { Text("Copiar a chave") }

    internal val `lambda$100739027`: @Composable () -> Unit = { Text("Nome da loja") }

    internal val `lambda$424439434`: @Composable () -> Unit = { Text("CPF ou CNPJ") }

    internal val `lambda$-1389353269`: @Composable () -> Unit = { Text("E-mail (chegam as cobranças)") }

    internal val `lambda$1091821324`: @Composable () -> Unit = { Text("WhatsApp") }

    internal val `lambda$241891502`: @Composable () -> Unit = { Text("Seu nome") }

    internal val `lambda$-1202551131`: @Composable () -> Unit = { Text("Usuário") }

    internal val `lambda$989962662`: @Composable () -> Unit = { Text("Senha (6 ou mais)") }

    internal val `lambda$1920611062`: @Composable RowScope.() -> Unit = { Text("Ler os Termos de Uso") }
}
