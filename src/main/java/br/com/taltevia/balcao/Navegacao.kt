/*
 * Builds the shared navigation pieces of the logged-in app in Compose: the bottom bar, the cloud
 * status strip, the "Mais" menu and the header for secondary screens. None of these composables
 * keeps its own selection or sync state. Callers pass in the current values (the active tab, the
 * cloud JSON, the sync flag, the locked-feature set) and get every tap back through callbacks.
 * TelaMais builds its list from GrupoDoMais cards filled with LinhaDoMais rows. planoDe turns the
 * set of locked feature keys into the plan name shown on a row's lock badge.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Logout
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Assessment
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material.icons.filled.Fingerprint
import androidx.compose.material.icons.filled.Groups
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.PointOfSale
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.QrCodeScanner
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.ReceiptLong
import androidx.compose.material.icons.filled.School
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material.icons.filled.Wallet
import androidx.compose.material.icons.filled.WorkspacePremium
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import org.json.JSONObject

/** Barra inferior do app logado. 5 áreas, poucos toques. O botão do
 *  meio bipa pra vender, em qualquer área. */
@Composable
fun BarraInferior(
    atual: Aba,
    aoEscolher: (Aba) -> Unit,
    aoBipar: () -> Unit
) {
    // The row has five slots of equal weight. Four are tabs that report their Aba to aoEscolher,
    // and a tab counts as active when it equals atual. The middle slot calls aoBipar directly and
    // never changes the selected tab, so scanning works the same from any area.
    Surface(color = Color.White, shadowElevation = 8.dp) {
        Row(
            modifier = Modifier.fillMaxWidth().navigationBarsPadding().height(64.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight divide a largura igualmente entre os itens da barra.
            ItemDaBarra("Início", Icons.Filled.Home, atual == Aba.INICIO, Modifier.weight(1f).alvoDoTour("aba.inicio")) { aoEscolher(Aba.INICIO) }
            ItemDaBarra("Estoque", Icons.Filled.Inventory2, atual == Aba.ESTOQUE, Modifier.weight(1f).alvoDoTour("aba.estoque")) { aoEscolher(Aba.ESTOQUE) }

            // Botão central bipar. Levemente destacado.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                // The click sits on the inner 54 dp circle, not the whole slot, so only the circle
                // responds to touch. onClickLabel gives accessibility services a spoken
                // description of the action.
                Box(
                    modifier = Modifier
                        .alvoDoTour("bipar")
                        .size(54.dp)
                        .clip(CircleShape)
                        .background(azulBalcao)
                        .clickable(onClickLabel = "Bipar com a câmera", role = Role.Button, onClick = aoBipar),
                    contentAlignment = Alignment.Center
                ) {
                    Icon(Icons.Filled.QrCodeScanner, "Bipar", Modifier.size(30.dp), tint = Color.White)
                }
            }

            ItemDaBarra("Vender", Icons.Filled.PointOfSale, atual == Aba.VENDER, Modifier.weight(1f).alvoDoTour("aba.vender")) { aoEscolher(Aba.VENDER) }
            ItemDaBarra("Mais", Icons.Filled.Menu, atual == Aba.MAIS, Modifier.weight(1f).alvoDoTour("aba.mais")) { aoEscolher(Aba.MAIS) }
        }
    }
}

/**
 * Draws one tab. The caller's modifier, which carries the weight and the tour target, is applied
 * before the height, clip and click, so the tappable area is the whole weighted slot. Role.Tab
 * marks it as a tab for accessibility services.
 */
@Composable
private fun ItemDaBarra(
    rotulo: String,
    icone: androidx.compose.ui.graphics.vector.ImageVector,
    ativo: Boolean,
    modifier: Modifier,
    aoTocar: () -> Unit
) {
    // One colour drives both the icon and the label, so both switch together when the tab becomes
    // active or inactive.
    val cor = if (ativo) azulBalcao else textoSuave
    Column(
        modifier = modifier
            .height(56.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(role = Role.Tab, onClick = aoTocar),
        verticalArrangement = Arrangement.Center,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The padding stays the same in both states and only the background turns transparent, so
        // a tab keeps its size when it becomes active.
        Box(
            modifier = Modifier
                .clip(RoundedCornerShape(16.dp))
                .background(if (ativo) azulFundo else Color.Transparent)
                .padding(horizontal = 16.dp, vertical = 3.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The icon has no content description because the label below already names the tab.
            Icon(icone, null, Modifier.size(24.dp), tint = cor)
        }
        Text(rotulo, color = cor, fontWeight = if (ativo) FontWeight.Bold else FontWeight.Medium, style = MaterialTheme.typography.labelMedium)
    }
}

/* ===============================================================
   FAIXA DE STATUS DA NUVEM
   O balconista precisa ver, sem adivinhar, que o que ele apita ou
   cadastra está indo para o site e para os outros aparelhos. A faixa
   mostra o estado e, com um toque, dispara a sincronização.
   =============================================================== */
@Composable
fun FaixaConexao(
    nuvem: JSONObject?,
    sincronizando: Boolean,
    aoSincronizar: () -> Unit
) {
    // Each value has a fallback. configurada is true only when nuvem exists and its flag is true.
    // A missing count gives 0 through optInt, and a missing string gives empty text through
    // optString or orEmpty.
    val configurada = nuvem?.optBoolean("configurada") == true
    val pendentes = nuvem?.optInt("pendentes") ?: 0
    val erro = nuvem?.optString("erro").orEmpty()
    val ultima = nuvem?.optString("ultima").orEmpty()
    // The branches are checked in order and the first match wins. A sync in progress therefore
    // hides an old error, and pending changes only show when there is no error. Example:
    // configured, not syncing, erro blank, pendentes 3 gives "3 alteração(ões) a enviar · toque
    // para sincronizar". With erro set and pendentes 2 it gives "Sem conexão: tudo salvo no
    // celular · 2 a enviar".
    val (texto, cor, fundo) = when {
        // A null nuvem means the status has not been read yet, which is different from a cloud
        // that is not configured.
        nuvem == null -> Triple("Lendo a situação…", textoSuave, fundoSuave)
        !configurada -> Triple("Sem nuvem: os dados ficam só neste aparelho", textoSuave, fundoSuave)
        sincronizando -> Triple("Sincronizando…", azulEscuro, azulFundo)
        // O plano da loja não inclui a nuvem: a faixa diz o motivo
        // em vez de mostrar um erro genérico.
        erro.contains("não inclui a nuvem") -> Triple(
            "Conectado à loja · plano sem o app",
            alerta, AlertaFundo
        )
        // Outro erro de envio: tudo segue salvo neste aparelho.
        erro.isNotBlank() -> Triple(
            "Sem conexão: tudo salvo no celular" +
                if (pendentes > 0) " · $pendentes a enviar" else "",
            alerta, AlertaFundo
        )
        // This branch is only reached with a blank erro, so the tap hint appears only when nothing
        // failed.
        pendentes > 0 -> Triple("$pendentes alteração(ões) a enviar · toque para sincronizar", azulEscuro, azulFundo)
        else -> {
            // nuvem is non-null here because the first branch caught null. When "ultima_hora" is
            // missing or blank, the text is just "Sincronizado".
            val hora = nuvem.optString("ultima_hora")
            Triple("Sincronizado" + if (hora.isNotBlank()) " às $hora" else "", sucesso, sucessoFundo)
        }
    }

    // The tap is enabled only when the cloud is configured and no sync is running. It stays active
    // in both error states, so the user can retry from the strip itself.
    Row(
        modifier = Modifier.fillMaxWidth()
            .alvoDoTour("conexao")
            .clip(RoundedCornerShape(12.dp))
            .background(fundo)
            .clickable(enabled = configurada && !sincronizando, role = Role.Button, onClick = aoSincronizar)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The small dot repeats the state colour next to the text.
        Box(Modifier.size(8.dp).clip(CircleShape).background(cor))
        Spacer(Modifier.width(10.dp))
        // The text takes all the width left after the dot and the icon and stays on one line, cut
        // with an ellipsis.
        Text(texto, modifier = Modifier.weight(1f), color = cor,
            overflow = TextOverflow.Ellipsis, softWrap = false, maxLines = 1,
            style = MaterialTheme.typography.bodyMedium)
        // This uses the same condition as the clickable above, so the sync icon appears exactly
        // when a tap will do something.
        if (configurada && !sincronizando) {
            Icon(Icons.Filled.Sync, "Sincronizar agora", Modifier.size(18.dp), tint = cor)
        }
    }
}

////////////////////////////////////////////////////////////////////////////////
// ABA "MAIS": agrupa o que não é o fluxo diário em uma lista única e
// previsível.
////////////////////////////////////////////////////////////////////////////////

@Composable
private fun LinhaDoMais(
    icone: androidx.compose.ui.graphics.vector.ImageVector,
    titulo: String,
    detalhe: String,
    cor: Color = textoForte,
    plano: String? = null,
    aoTocar: () -> Unit
) {
    // cor also works as a mode switch. Passing perigo turns the icon tile red and removes the
    // chevron. A non-null plano dims the row and puts a lock badge at the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(role = Role.Button, onClick = aoTocar)
            .padding(horizontal = 16.dp, vertical = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Função fora do plano: o ícone fica esmaecido e ganha um
        // cadeado com o nome do plano superior. A linha continua
        // tocável.
        val base = if (plano != null) Modifier.alpha(0.45f) else Modifier
        // base is shared by the icon tile and the text column so both fade together. The plan
        // badge does not use it, so it stays at full opacity.
        Box(
            modifier = base
                .size(40.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(if (cor == perigo) perigoFundo else azulFundo),
            contentAlignment = Alignment.Center
        ) {
            Icon(icone, null, Modifier.size(22.dp),
                tint = if (cor == perigo) perigo else azulBalcao)
        }
        Spacer(Modifier.width(14.dp))
        Column(modifier = base.weight(1f)) {
            Text(titulo, color = cor, style = MaterialTheme.typography.titleMedium)
            // A blank detail adds no second line. The Sair row relies on this by passing an empty
            // string.
            if (detalhe.isNotBlank()) Text(detalhe, style = MaterialTheme.typography.bodySmall)
        }
        // The lock badge takes the place of the chevron. A perigo row without a plan shows nothing
        // at the end.
        if (plano != null) {
            Row(
                modifier = Modifier
                    .clip(RoundedCornerShape(50))
                    .background(fundoSuave)
                    .padding(horizontal = 10.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(Icons.Filled.Lock, null, Modifier.size(14.dp), tint = textoSuave)
                Spacer(Modifier.width(4.dp))
                Text(plano, color = textoSuave, style = MaterialTheme.typography.labelMedium)
            }
        } else if (cor != perigo) {
            Icon(Icons.Filled.ChevronRight, null, tint = textoSuave)
        }
    }
}

/** Cartão com título de seção e bloco de linhas. */
@Composable
private fun GrupoDoMais(titulo: String, conteudo: @Composable () -> Unit) {
    // The title is drawn in upper case above a white rounded card. The rows are stacked by the
    // inner Column, and callers add their own dividers between them.
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Text(titulo.uppercase(), style = MaterialTheme.typography.labelMedium,
            color = textoSuave, modifier = Modifier.padding(start = 4.dp))
        Surface(shape = RoundedCornerShape(16.dp), color = Color.White) {
            Column { conteudo() }
        }
    }
}

/**
 * The menu has six cards, the last titled with the user's name, and each row forwards a tap to its
 * own callback. Only Pedidos do site, Relatórios and NFC-e consult comCadeado through planoDe.
 * Locked rows still call their callback, and the lock is only visual.
 */
@Composable
fun TelaMais(
    nome: String,
    perfil: String,
    aoAbrirCaixa: () -> Unit,
    aoAbrirFiado: () -> Unit,
    aoAbrirVendas: () -> Unit,
    aoAbrirAssinatura: () -> Unit,
    aoAbrirPedidos: () -> Unit,
    aoAbrirRelatorios: () -> Unit,
    aoAbrirEquipe: () -> Unit,
    aoAbrirFiscal: () -> Unit,
    aoAbrirImpressora: () -> Unit,
    aoPin: () -> Unit,
    temBiometria: Boolean = false,
    aoBiometria: (Boolean) -> Unit = {},
    aoConhecer: () -> Unit,
    aoSair: () -> Unit,
    comCadeado: Set<String> = emptySet()
) {
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(18.dp)
    ) {
        Text("Mais", style = MaterialTheme.typography.headlineMedium)

        // Dividers go between rows only, never after the last row of a card.
        GrupoDoMais("Loja") {
            LinhaDoMais(Icons.Filled.Wallet, "Caixa", "Abrir, sangria, reforço e fechar", aoTocar = aoAbrirCaixa)
            HorizontalDivider(color = borda)
            LinhaDoMais(Icons.Filled.Receipt, "Vendas do dia", "Ver, reimprimir e cancelar vendas", aoTocar = aoAbrirVendas)
            HorizontalDivider(color = borda)
            LinhaDoMais(Icons.Filled.ReceiptLong, "Fiado", "Quem deve e receber", aoTocar = aoAbrirFiado)
            HorizontalDivider(color = borda)
            // Pedidos vindos do site da loja.
            LinhaDoMais(
                Icons.Filled.ShoppingBag, "Pedidos do site", "Aceitar, preparar e entregar",
                plano = planoDe(comCadeado, "pedidos_site"),
                aoTocar = aoAbrirPedidos
            )
        }
        GrupoDoMais("Acompanhar") {
            LinhaDoMais(
                Icons.Filled.Assessment, "Relatórios", "Vendas, lucro e mais vendidos",
                plano = planoDe(comCadeado, "relatorios_completos"),
                aoTocar = aoAbrirRelatorios
            )
            HorizontalDivider(color = borda)
            LinhaDoMais(Icons.Filled.Groups, "Equipe", "O que cada colaborador fez", aoTocar = aoAbrirEquipe)
        }
        GrupoDoMais("Este aparelho") {
            LinhaDoMais(
                Icons.Filled.Receipt, "NFC-e", "Certificado, série e notas a enviar",
                plano = planoDe(comCadeado, "nfce"),
                aoTocar = aoAbrirFiscal
            )
            HorizontalDivider(color = borda)
            LinhaDoMais(Icons.Filled.Print, "Impressora", "Térmica Bluetooth 58 mm", aoTocar = aoAbrirImpressora)
            HorizontalDivider(color = borda)
            LinhaDoMais(Icons.Filled.Lock, "PIN de abertura", "Destravar sem digitar a senha", aoTocar = aoPin)
            // Biometria só é oferecida em celular que tem sensor
            // cadastrado: a função some em vez de aparecer quebrada.
            val contexto = LocalContext.current
            // remember has no keys, so Biometria.disponivel runs once when this part first enters
            // composition. A change while the screen stays open only shows after it leaves
            // composition and comes back.
            val temSensor = remember { Biometria.disponivel(contexto) }
            if (temSensor) {
                HorizontalDivider(color = borda)
                // The tap sends the opposite of the current setting: when temBiometria is true it
                // calls aoBiometria(false). The detail text only changes once the caller passes
                // the new value back.
                LinhaDoMais(
                    Icons.Filled.Fingerprint, "Digital ou rosto",
                    if (temBiometria) "Ligada: toque para desligar"
                    else "Entrar sem digitar nada",
                    aoTocar = { aoBiometria(!temBiometria) }
                )
            }
        }
        GrupoDoMais("Conta") {
            LinhaDoMais(
                Icons.Filled.WorkspacePremium, "Minha assinatura",
                "Plano, pagamento e chave da conta", aoTocar = aoAbrirAssinatura
            )
        }
        GrupoDoMais("Ajuda") {
            LinhaDoMais(Icons.Filled.School, "Conhecer o app", "O assistente mostra onde fica cada coisa", aoTocar = aoConhecer)
        }
        // The card title is the user's name, upper-cased by GrupoDoMais. The profile is
        // lower-cased, so "ADMIN" reads "Perfil admin".
        GrupoDoMais(nome) {
            Text("Perfil " + perfil.lowercase(), style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(start = 16.dp, top = 12.dp))
            // Passing perigo gives this row the red tile and no chevron, and its empty detail is
            // hidden.
            LinhaDoMais(Icons.AutoMirrored.Filled.Logout, "Sair", "", cor = perigo, aoTocar = aoSair)
        }
    }
}

/** Em qual plano a função destravada passa a vir. */
private fun planoDe(caps: Set<String>, chave: String): String? {
    // A key missing from the set means the feature is available, and null means no badge.
    // Otherwise "pedidos_site" maps to "Master" and any other locked key to "Intermediário".
    // Example: caps {"nfce"} with chave "nfce" gives "Intermediário", and with chave
    // "relatorios_completos" gives null.
    if (!caps.contains(chave)) return null
    return if (chave == "pedidos_site") "Master" else "Intermediário"
}

/* ===============================================================
   CABEÇALHO PADRÃO DAS TELAS SECUNDÁRIAS
   Seta de voltar, título, subtítulo opcional e uma ação opcional
   à direita.
   =============================================================== */
@Composable
fun TopoDaTela(titulo: String, aoVoltar: () -> Unit, subtitulo: String = "",
               acao: (@Composable () -> Unit)? = null) {
    // The text column takes the width left after the back button and the optional action. The
    // action keeps its natural size at the right edge, and long titles are truncated instead.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        IconButton(aoVoltar, Modifier.size(48.dp)) {
            Icon(Icons.Filled.ArrowBack, "Voltar", tint = azulBalcao)
        }
        Spacer(Modifier.width(4.dp))
        Column(Modifier.weight(1f)) {
            // Um cabeçalho não quebra linha nem estoura a largura da
            // tela: títulos longos ficam numa linha só e cortam com
            // reticências.
            Text(titulo, style = MaterialTheme.typography.headlineSmall,
                maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            // A blank subtitle is not drawn at all, so the header falls back to the single title
            // line.
            if (subtitulo.isNotBlank()) {
                Text(subtitulo, style = MaterialTheme.typography.bodySmall,
                    maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis)
            }
        }
        // Ação opcional da tela, à direita.
        acao?.invoke()
    }
}
