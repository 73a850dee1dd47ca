/*
 * Provides a 3×4 numeric keypad and a modal bottom-sheet panel that uses it to edit and submit a
 * single number, plus a helper that picks the keypad mode from a unit string. The panel holds the
 * raw typed text as state and feeds each key to Numero.teclar, which returns the new text. That
 * text is then shown through Numero.mostrar and submitted through Numero.paraPonte. Submission
 * runs the suspending aoConfirmar in a coroutine, and a salvando flag blocks typing, a second
 * submit and dismissal until it returns. A null result closes the sheet, while a message, or a
 * caught exception turned into one, stays on screen for another try.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.background
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Button
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch

// ───────── teclado ─────────

/**
 * Teclado numérico 3×4. Em modo QUANTIDADE a tecla do canto esquerdo é a vírgula; em PRECO
 * fica vazia. Toque longo em apagar limpa tudo.
 */
@Composable
fun TecladoNumerico(modo: ModoNumero, habilitado: Boolean = true, aoTeclar: (Char) -> Unit, aoLimpar: () -> Unit) {
    // The bottom-left key is a comma only in QUANTIDADE and a blank placeholder in every other
    // mode, and '<' is the backspace key, which is passed to aoTeclar unchanged like any digit.
    val linhas = listOf(
        listOf('1', '2', '3'),
        listOf('4', '5', '6'),
        listOf('7', '8', '9'),
        listOf(if (modo == ModoNumero.QUANTIDADE) ',' else ' ', '0', '<'),
    )
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        for (linha in linhas) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                for (tecla in linha) {
                    // Used as the accessibility click label, so the backspace key reads as
                    // "Apagar" instead of "<".
                    val descricao = if (tecla == '<') "Apagar" else tecla.toString()
                    // The blank key still takes a 1f weight so that '0' stays in the middle
                    // column, but it is drawn transparent and disabled. Only '<' gets a long
                    // press, which calls aoLimpar, and a short tap on it still goes through
                    // aoTeclar.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .height(60.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(if (tecla == ' ') Color.Transparent else fundoSuave)
                            .combinedClickable(
                                enabled = habilitado && tecla != ' ',
                                role = Role.Button,
                                onClickLabel = descricao,
                                onClick = { aoTeclar(tecla) },
                                onLongClick = if (tecla == '<') aoLimpar else null,
                            ),
                        contentAlignment = Alignment.Center,
                    ) {
                        // The blank placeholder draws nothing, so it is an empty, non-clickable
                        // gap.
                        when (tecla) {
                            ' ' -> Unit
                            '<' -> Icon(Icons.AutoMirrored.Filled.Backspace, "Apagar", tint = textoForte)
                            else -> Text(tecla.toString(), color = textoForte, fontFamily = fonteMono, fontSize = 26.sp, fontWeight = FontWeight.Medium)
                        }
                    }
                }
            }
        }
    }
}

// ───────── painel ─────────

/**
 * Teclado + mostrador + confirmação. [conteudo] desenha conteúdo abaixo do mostrador e acima do
 * teclado. [aoConfirmar] é assíncrono e devolve mensagem de erro (null = fechou). Enquanto
 * salva o botão mostra "Salvando…" e o painel não fecha.
 * [unidade] aparece ao lado do número (ex.: "kg").
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PainelNumero(
    titulo: String,
    modo: ModoNumero,
    aoFechar: () -> Unit,
    aoConfirmar: suspend (valorPonte: String) -> String?,
    valorInicial: String = "",
    unidade: String = "",
    dica: String = "",
    rotuloBotao: String = "Confirmar",
    aceitaZero: Boolean = false,
    conteudo: @Composable (ColumnScope.() -> Unit)? = null,
) {
    // The raw typed text. It is remembered without keys, so a later change to valorInicial does
    // not reset it while the sheet stays in composition.
    var bruto by remember { mutableStateOf(Numero.deTexto(valorInicial, modo)) }
    // True when the sheet opens with a non-empty starting value. The next digit then replaces that
    // value instead of appending to it.
    var substituir by remember { mutableStateOf(!Numero.vazio(Numero.deTexto(valorInicial, modo))) }
    // Shows the message returned by aoConfirmar or made from an exception, and any key press or
    // clear empties it.
    var erro by remember { mutableStateOf<String?>(null) }
    // While true, the keypad and button are disabled and both sheet dismissal paths are ignored.
    var salvando by remember { mutableStateOf(false) }
    // The scope is tied to this composition, so the confirm coroutine is cancelled if the sheet
    // leaves composition.
    val scope = rememberCoroutineScope()
    // Enquanto salva, o sheet não muda de estado (não fecha por gesto).
    val sheetState = rememberModalBottomSheetState(
        skipPartiallyExpanded = true,
        confirmValueChange = { !salvando },
    )
    // Back press and scrim taps reach aoFechar only when no save is running.
    ModalBottomSheet(
        onDismissRequest = { if (!salvando) aoFechar() },
        sheetState = sheetState,
        containerColor = Color.White,
    ) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp)
                .padding(bottom = 12.dp)
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text(titulo, style = MaterialTheme.typography.titleLarge)
            if (dica.isNotBlank()) Text(dica, style = MaterialTheme.typography.bodyMedium, color = TextoSuave)

            // mostrador + unidade
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(16.dp))
                    .background(Papel)
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            ) {
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.Bottom) {
                    // The number is greyed while empty or while the next digit will replace it,
                    // which signals that typing overwrites what is shown.
                    Text(
                        text = Numero.mostrar(bruto, modo),
                        modifier = Modifier.weight(1f),
                        fontFamily = fonteMono, fontSize = 36.sp, fontWeight = FontWeight.Bold,
                        color = if (Numero.vazio(bruto) || substituir) textoSuave else azulBalcao,
                        textAlign = TextAlign.End,
                    )
                    // The unit suffix is shown only for a non-blank unidade, for example " kg".
                    if (unidade.isNotBlank()) {
                        Text(
                            " $unidade",
                            modifier = Modifier.padding(bottom = 6.dp),
                            style = MaterialTheme.typography.titleMedium,
                            color = TextoSuave,
                        )
                    }
                }
            }

            // conteudo runs with this Column as its receiver, so it gets the same 12dp spacing and
            // can use ColumnScope modifiers.
            conteudo?.invoke(this)
            // An error appears between the custom content and the keypad and stays until the next
            // key press, clear or confirm.
            erro?.let { Text(it, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.error) }

            // In replace mode a digit starts from "", so an initial "12" followed by '5' calls
            // teclar("", '5'). Backspace ignores replace mode and edits the shown value, so '<'
            // calls teclar("12", '<'). Either key turns replace mode off.
            TecladoNumerico(
                // o primeiro toque depois de abrir com um valor inicial substitui o conteúdo
                modo = modo, habilitado = !salvando,
                aoTeclar = { tecla ->
                    val atual = if (substituir && tecla != '<') "" else bruto
                    substituir = false
                    bruto = Numero.teclar(atual, tecla, modo)
                    erro = null
                },
                aoLimpar = { bruto = ""; substituir = false; erro = null },
            )
            // Enabled only when not saving and either the value is non-empty or aceitaZero allows
            // an empty or zero submit.
            Button(
                onClick = {
                    if (!salvando) {
                        // salvando is set synchronously before launching, so a second tap before
                        // recomposition fails the guard above.
                        salvando = true; erro = null
                        scope.launch {
                            val msg = try {
                                // The panel passes the converted form from Numero.paraPonte, not
                                // the raw display text.
                                aoConfirmar(Numero.paraPonte(bruto, modo))
                            } catch (e: Exception) {
                                // An exception becomes an error message through textoDeFalha
                                // instead of escaping, so the panel stays open.
                                textoDeFalha(e)
                            }
                            // salvando is reset before the outcome is handled, so after an error
                            // the keypad and button work again.
                            salvando = false
                            // A null result means success and closes the sheet through aoFechar.
                            // Any other text is shown as the error.
                            if (msg == null) aoFechar() else erro = msg
                        }
                    }
                },
                enabled = !salvando && (aceitaZero || !Numero.vazio(bruto)),
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text(if (salvando) "Salvando…" else rotuloBotao) }
        }
    }
}

/** Modo do teclado pela unidade do produto: unidades fracionadas (kg, g, l, ml, m) aceitam vírgula. */
fun modoDaUnidade(unidade: String): ModoNumero =
    if (unidade.trim().lowercase() in setOf("kg", "g", "l", "ml", "m")) ModoNumero.QUANTIDADE else ModoNumero.INTEIRO
