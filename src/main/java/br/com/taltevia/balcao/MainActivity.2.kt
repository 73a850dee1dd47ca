package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun appAlternarBiometria(scope: CoroutineScope, recadoState: MutableState<String>, stateState: MutableState<JSONObject>, perfisState: MutableState<JSONObject>) {
    scope.launch {
        // Any exception thrown by ponte becomes a null result instead of escaping the coroutine.
        val resultado = runCatching { ponte("alternarBiometria", arrayOf()) }.getOrNull()
        val saida = resultado?.optString("erro")
        if (saida != null)
            saida
        else {
            appLambda32(recadoState, null)
            appLambda29(recadoState,
                    if (resultado?.optBoolean("biometria") == true)
                        "Login com biometria ativado."
                        else
                        "Login com biometria desativado."
            )
        }
    }
}

// Reports a failed attempt to toggle biometrics: clears the other message and shows the error.
private fun appAlternarBiometriaErro(avisoState: MutableState<String>, recadoState: MutableState<String>, erro: String?) {
    if (erro != null) {
        appLambda32(avisoState, null)
        appLambda29(recadoState, erro)
    }
}

/**
 * Only an explicit ok=false keeps the user here and shows the error; a thrown call or a reply
 * without "ok" still goes to the login screen.
 */
private fun sair(scope: CoroutineScope, recadoState: MutableState<String>, telaState: MutableState<Tela>) {
    scope.launch {
        val resultado = runCatching { ponte("sair", arrayOf()) }.getOrNull()
        if (resultado != null && !resultado.optBoolean("ok", true)) {
            appLambda29(recadoState, resultado.optString("erro"))
        } else {
            appLambda2(telaState, Tela.Entrar)
        }
    }
}

@Composable
private fun appLambda66(dentro: Tela.Dentro?, semNavegacao: Boolean, telaState: MutableState<Tela>, scope: CoroutineScope, objeto: JSONObject, objeto1: JSONObject, context: Context, set: Set<*>, estado1: MutableState<*>, estado2: MutableState<*>, estado3: MutableState<*>, estado4: MutableState<*>, estado5: MutableState<*>, estado6: MutableState<*>, estado7: MutableState<*>, estado8: MutableState<*>, recadoTravaState: MutableState<String>, ocupadoState: MutableState<Boolean>, biometriaState: MutableState<Boolean>, estado12: MutableState<*>, tourState: MutableState<Boolean>, passoTourState: MutableState<Int?>, travadoState: MutableState<Boolean>) {
    // Box draws its children in order, so the tour and the locked screen below are drawn over the
    // Scaffold.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
                bottomBar = {
                    // The bottom bar only shows inside the app while navigation is visible.
                    if (dentro != null && !semNavegacao) {
                        // Changing tab copies the current Dentro with only aba changed; scanning
                        // keeps that Dentro as the screen to return to.
                        BarraInferior(
                                porcao = dentro.aba,
                                aoIr = { aba ->
                                    val novaTela: Tela.Dentro = dentro.copy(aba = aba)
                                    appLambda2(telaState, novaTela)
                                },
                                aoBipar = {
                                    val novaTela = Tela.Bipar(voltarPara = dentro)
                                    appLambda2(telaState, novaTela)
                                }
                        )
                    }
                },
                containerColor = Papel,
                content = { padding ->
                    appLambda66_0_1(dentro, semNavegacao, scope, objeto, objeto1, context, set, estado1, estado2, estado3, estado4, telaState, estado5, estado6, estado7, estado8, recadoTravaState, ocupadoState, biometriaState, estado12, tourState, passoTourState, padding)
                }
        )
        // The tour shows only when a step is set, the user is inside the app, navigation is
        // visible and the screen is not locked, so it never sits over the lock screen.
        val passoTour = appLambda37(passoTourState)
        if (passoTour != null) {
            val passo = passoTour
            if (dentro != null) {
                if (!semNavegacao) {
                    if (!appLambda47(travadoState)) {
                        val tourLigado = appLambda40(tourState)
                        val aoMudarPasso = { it: Int -> appLambda38(passoTourState, it) }
                        val aoTerminar = { it: String -> appTerminarTour(scope, passoTourState, it) }
                        TourDoApp(passo, tourLigado, aoMudarPasso, aoTerminar)
                    }
                }
            }
        }
        // Locked screen drawn over everything else.
        if (appLambda47(travadoState)) {
            val recado = appLambda4(recadoTravaState)
            val ocupado = appLambda7(ocupadoState)
            val biometria = appLambda10(biometriaState)
            val aoEntrar = { nome: String, perfil: String -> appLambda66_0_3_0(dentro, travadoState, estado7, telaState, nome, perfil) }
            TelaTravada(recado, ocupado, biometria, aoEntrar)
        }
    }
}
