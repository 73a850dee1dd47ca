package br.com.taltevia.balcao

import android.content.Context
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

// O reconhecimento de digital do celular. O aparelho guarda as digitais;
// o app só recebe, de volta, "sim, é o dono".
object Biometria {

    // Tem como abrir a digital? Só se o celular tiver um jeito de ler e houver digital cadastrada.
    fun disponivel(contexto: Context): Boolean =
        BiometricManager.from(contexto)
            .canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG) ==
            BiometricManager.BIOMETRIC_SUCCESS

    // Pede a digital. aoConseguir só roda se for mesmo o dono na leitura.
    // aoDesistir recebe uma mensagem para aparecer na tela, ou null quando o próprio usuário tocou em cancelar
    // (aí não tem nada a dizer: foi escolha dele).
    fun pedir(
        contexto: Context,
        titulo: String,
        subtitulo: String,
        aoConseguir: () -> Unit,
        aoDesistir: (mensagem: String?) -> Unit = {},
    ) {
        // O prompt de biometria precisa de uma tela (para empurrar o quadro da digital por cima).
        val tela = contexto as? FragmentActivity
        // Without a FragmentActivity no prompt can open, so the caller gets a message, never null,
        // and this is not mistaken for the user cancelling.
        if (tela == null) {
            aoDesistir("Este aparelho não abriu a digital.")
            return
        }
        val pedido = BiometricPrompt(
            tela,
            ContextCompat.getMainExecutor(tela),
            object : BiometricPrompt.AuthenticationCallback() {
                // Callbacks run on the main executor, so both lambdas can update the screen
                // directly.
                override fun onAuthenticationSucceeded(resultado: BiometricPrompt.AuthenticationResult) = aoConseguir()
                override fun onAuthenticationError(codigo: Int, mensagem: CharSequence) {
                    // O próprio usuário desistiu — nada a avisar. Qualquer outro erro vira aviso.
                    val escolheuDesistir = codigo == BiometricPrompt.ERROR_NEGATIVE_BUTTON ||
                        codigo == BiometricPrompt.ERROR_USER_CANCELED ||
                        codigo == BiometricPrompt.ERROR_CANCELED
                    // ERROR_CANCELED is grouped with the user's own choices, so it shows no
                    // message either.
                    aoDesistir(if (escolheuDesistir) null else mensagem.toString())
                }
            },
        )
        // Only BIOMETRIC_STRONG is allowed, the same check as in disponivel. The builder therefore
        // needs a negative button text, and tapping it arrives as ERROR_NEGATIVE_BUTTON.
        pedido.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(titulo)
                .setSubtitle(subtitulo)
                .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_STRONG)
                .setNegativeButtonText("Usar senha")
                .build(),
        )
    }
}
