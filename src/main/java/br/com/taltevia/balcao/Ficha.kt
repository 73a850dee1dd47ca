/*
 * Shows one product's record, read through ponte: photo, prices, stock against the minimum, and
 * barcode. It offers dialogs to change or remove the photo, change the price, and set the stock. A
 * LaunchedEffect keyed on recarga and versaoFoto re-reads the record. Price and stock edits bump
 * recarga, while photo saves and removals bump versaoFoto, so every change is followed by fresh
 * data. The photo dialog, the remove confirmation and the number panels are composed only after a
 * record has loaded.
 */
package br.com.taltevia.balcao

import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * FICHA do produto: a foto (tirar, da galeria, remover), o preço, o estoque e o mínimo, com
 * "Mudar preço" e "Ajustar estoque" no teclado de números.
 */
@Composable
fun TelaFicha(produtoId: String, aoVoltar: () -> Unit) {
    val contexto = LocalContext.current
    val scope = rememberCoroutineScope()
    // null until the first successful read. A later failed read only sets falha, so the last good
    // record stays on screen under the error.
    var produto by remember { mutableStateOf<JSONObject?>(null) }
    var falha by remember { mutableStateOf<String?>(null) }
    // Read only as a key of the loading effect; each increment forces a fresh read.
    var recarga by remember { mutableIntStateOf(0) }
    // The decoded picture is replaced on every successful read, together with the record.
    var imagem by remember { mutableStateOf<Bitmap?>(null) }
    // A foto fica nos holders que gravarFotoEscolhida muda.
    val versaoFoto = remember { mutableStateOf(0) }
    // painelFoto shows the photo dialog, gravandoFoto locks it while a save runs, and erroFoto
    // holds the last photo error, where empty means none.
    val painelFoto = remember { mutableStateOf(false) }
    val gravandoFoto = remember { mutableStateOf(false) }
    val erroFoto = remember { mutableStateOf("") }
    // Each of these flags opens one dialog below, and that dialog's close or confirm path resets
    // it.
    var removerFoto by remember { mutableStateOf(false) }
    var mudandoPreco by remember { mutableStateOf(false) }
    var ajustando by remember { mutableStateOf(false) }

    BackHandler(onBack = aoVoltar)

    // Lê a ficha ao abrir, depois de cada mudança e a cada foto nova.
    LaunchedEffect(recarga, versaoFoto.value) {
        try {
            val r = ponte("ficha_produto", produtoId)
            // When ok is false, the previous record and image stay, and falha gets the bridge's
            // erro or a default text if none was sent.
            if (r.getBoolean("ok")) {
                val p = r.getJSONObject("produto")
                val foto = p.optString("foto")
                // A blank foto clears the image; otherwise carregarImagemFicha supplies it, and it
                // is set before produto.
                imagem = if (foto.isBlank()) null else carregarImagemFicha(foto)
                produto = p
                falha = null
            } else {
                falha = r.optString("erro", "Não deu para abrir este item.")
            }
        } catch (e: Exception) {
            falha = textoDeFalha(e)
        }
    }

    // rememberUpdatedState lets the result callbacks, registered once, reach the latest lambda.
    // Choosing a photo sets the saving flag and clears the old error before the write starts, so
    // the dialog locks at once.
    val escolher = rememberUpdatedState<(Bitmap, String) -> Unit> { foto, fonte ->
        gravandoFoto.value = true
        erroFoto.value = ""
        scope.launch { gravarFotoEscolhida(contexto, produtoId, foto, fonte, gravandoFoto, versaoFoto, painelFoto, erroFoto) }
    }
    // avisar lets the gallery path report a problem in erroFoto, which the photo dialog shows.
    val avisar = rememberUpdatedState<(String) -> Unit> { erroFoto.value = it }
    // A null uri means the picker closed without a choice, and nothing changes.
    val galeria = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) scope.launch { escolherFotoDaGaleria(contexto, uri, escolher, avisar) }
    }
    // TakePicturePreview returns an in-memory bitmap, or null when cancelled. The bitmap goes to
    // the same save path, labelled as a camera photo.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicturePreview()) { foto ->
        if (foto != null) escolher.value(foto, "Foto da câmera")
    }
    val escolha = EscolhaDeFoto(
        tirarFoto = {
            // Sem app de câmera (ou sem a permissão), o aviso fica no painel.
            try {
                camera.launch(null)
            } catch (e: Exception) {
                erroFoto.value = textoDeFalha(e, "Não deu para abrir a câmera.")
            }
        },
        escolherDaGaleria = { galeria.launch("image/*") },
    )

    val p = produto
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Until the record loads, the title falls back to "Produto" and the subtitle is empty.
        TopoDaTela(p?.getString("descricao") ?: "Produto", aoVoltar, p?.let { "cód " + it.optString("codigo") } ?: "")
        falha?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        if (p == null) {
            // The loading text shows only while there is neither a record nor an error.
            if (falha == null) Text("Abrindo a ficha…", color = TextoSuave)
        } else {
            // abaixo_minimo is taken from the record as sent, not recomputed from estoque and
            // minimo.
            val abaixoMinimo = p.optBoolean("abaixo_minimo")
            // temFoto follows the record's foto text, not whether a bitmap was decoded.
            val temFoto = p.optString("foto").isNotBlank()
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                BlocoBranco {
                    Box(
                        modifier = Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(12.dp)).background(FundoSuave),
                        contentAlignment = Alignment.Center,
                    ) {
                        val foto = imagem
                        if (foto != null) {
                            // Crop fills the 200 dp box, cutting whatever does not fit its
                            // proportions.
                            Image(foto.asImageBitmap(), "Foto do produto", Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                        } else {
                            Text("Sem foto", color = TextoSuave)
                        }
                    }
                    Row {
                        // Opening the panel clears any earlier photo error first.
                        TextButton(onClick = { erroFoto.value = ""; painelFoto.value = true }) {
                            Text(if (temFoto) "Trocar a foto" else "Colocar foto")
                        }
                        if (temFoto) {
                            TextButton(onClick = { erroFoto.value = ""; removerFoto = true }) { Text("Remover a foto", color = Perigo) }
                        }
                    }
                    // With the panel closed, a photo error such as a failed removal shows under
                    // these buttons; with it open, the dialog shows the error instead.
                    if (!painelFoto.value && erroFoto.value.isNotBlank()) Text(erroFoto.value, color = Perigo)
                }
                BlocoBranco {
                    LinhaValor("Preço de venda", "R$ " + p.getString("preco_venda"))
                    // The cost line appears only when the record carries a non-blank preco_custo.
                    if (p.optString("preco_custo").isNotBlank()) LinhaValor("Custo", "R$ " + p.optString("preco_custo"))
                    // For example, estoque "3", unidade "UN", minimo "5" and abaixo_minimo true
                    // give "3 UN" with the note "abaixo do mínimo · mínimo 5" in red.
                    LinhaValor(
                        "Em estoque",
                        p.getString("estoque") + " " + p.getString("unidade"),
                        (if (abaixoMinimo) "abaixo do mínimo · " else "") + "mínimo " + p.optString("minimo"),
                        if (abaixoMinimo) Perigo else TextoForte,
                    )
                    // A blank barcode shows as a dash.
                    LinhaValor("Código de barras", p.optString("codigo_barras").ifBlank { "—" })
                }
            }
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedButton(
                    onClick = { mudandoPreco = true },
                    modifier = Modifier.weight(1f).height(56.dp),
                    content = ComposableSingletonsEstoque.textoMudarPreco,
                )
                OutlinedButton(
                    onClick = { ajustando = true },
                    modifier = Modifier.weight(1f).height(56.dp),
                    content = ComposableSingletonsEstoque.textoAjustarEstoque,
                )
            }
        }
    }

    // Sem a ficha lida, não há painel nem diálogo.
    if (p == null) return

    // O painel da foto: enquanto grava não fecha; um erro fica à mostra para tentar de novo.
    if (painelFoto.value) {
        AlertDialog(
            onDismissRequest = { if (!gravandoFoto.value) painelFoto.value = false },
            title = { Text("Foto do produto") },
            text = {
                Text(
                    when {
                        // The text gives priority to the saving message, then the error, then the
                        // instructions; it turns red whenever an error is present.
                        gravandoFoto.value -> "Gravando a foto…"
                        erroFoto.value.isNotBlank() -> erroFoto.value
                        else -> "Tire uma foto agora ou escolha uma da galeria."
                    },
                    color = if (erroFoto.value.isNotBlank()) Perigo else TextoSuave,
                )
            },
            confirmButton = {
                TextButton(onClick = escolha.tirarFoto, enabled = !gravandoFoto.value) { Text("Tirar foto") }
            },
            dismissButton = {
                TextButton(onClick = escolha.escolherDaGaleria, enabled = !gravandoFoto.value) { Text("Da galeria") }
            },
        )
    }

    // Confirm closes this dialog before the call runs. Success bumps versaoFoto to re-read the
    // record, and a refusal or exception leaves its text in erroFoto, shown under the photo
    // buttons.
    if (removerFoto) {
        AlertDialog(
            onDismissRequest = { removerFoto = false },
            title = ComposableSingletonsEstoque.tituloRemoverFoto,
            text = ComposableSingletonsEstoque.avisoRemoverFoto,
            confirmButton = {
                TextButton(
                    onClick = {
                        removerFoto = false
                        scope.launch {
                            try {
                                val r = ponte("produto_foto_remover", produtoId)
                                if (r.getBoolean("ok")) { versaoFoto.value++ } else { erroFoto.value = r.getString("erro") }
                            } catch (e: Exception) {
                                erroFoto.value = textoDeFalha(e)
                            }
                        }
                    },
                    content = ComposableSingletonsEstoque.textoRemover,
                )
            },
            dismissButton = {
                TextButton(onClick = { removerFoto = false }, content = ComposableSingletonsEstoque.textoCancelar)
            },
        )
    }

    if (mudandoPreco) {
        // The submit lambda bumps recarga and returns null when the bridge says ok, and returns
        // the bridge's erro text otherwise. The current price pre-fills the panel, and the
        // description is passed as the hint.
        PainelNumero(
            "Mudar preço",
            ModoNumero.DINHEIRO,
            { mudandoPreco = false },
            { valor ->
                val r = ponte("produto_preco", produtoId, valor)
                if (r.getBoolean("ok")) {
                    recarga++; null
                } else {
                    r.getString("erro")
                }
            },
            p.getString("preco_venda"),
            dica = p.getString("descricao"),
            rotuloBotao = "Mudar preço",
        )
    }

    // O número dado é o estoque que passa a valer (o que foi contado), não o quanto somar.
    if (ajustando) {
        // Same contract as the price panel, but the number mode follows the product's unit, every
        // call carries the fixed note "Ajuste na ficha", and aceitaZero is true here while the
        // price panel keeps its default.
        PainelNumero(
            "Ajustar estoque",
            modoDaUnidade(p.getString("unidade")),
            { ajustando = false },
            { valor ->
                val r = ponte("produto_ajustar_estoque", produtoId, valor, "Ajuste na ficha")
                if (r.getBoolean("ok")) {
                    recarga++; null
                } else {
                    r.getString("erro")
                }
            },
            p.getString("estoque"),
            p.getString("unidade"),
            dica = "Quanto há agora? O estoque passa a ser este número.",
            rotuloBotao = "Ajustar",
            aceitaZero = true,
        )
    }
}
