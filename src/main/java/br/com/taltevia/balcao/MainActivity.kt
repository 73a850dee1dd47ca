package br.com.taltevia.balcao

import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings

import androidx.activity.compose.setContent
import androidx.fragment.app.FragmentActivity

// 5 minutos.
private const val TEMPO_PARA_TRAVAR_MS = 300_000L

class MainActivity : FragmentActivity() {
    // 0 = app não está parado no momento. Guarda o instante (relógio do
    // sistema, segue contando mesmo com a tela apagada — ao contrário do
    // relógio normal do aparelho, que a pessoa pode mudar na mão) em que o app
    // começou a ficar parado, para calcular depois quanto tempo ficou parado.
    private var paradoEm = 0L

    override fun onStop() {
        super.onStop()
        paradoEm = SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        // Voltou à frente depois de mais de 5 minutos parado: pede para travar
        // o app de novo.
        if (paradoEm > 0 && SystemClock.elapsedRealtime() - paradoEm > TEMPO_PARA_TRAVAR_MS) {
            // A counter makes every request a new value, even when a previous one is still
            // pending.
            pedidoDeTrava.value = pedidoDeTrava.value + 1
        }
        // Reset so that a later start with no stop in between cannot reuse an old time.
        paradoEm = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContextoDoApp(applicationContext)
        val pastaApp = filesDir.absolutePath
        // ANDROID_ID can be null. Every such device then shares "sem-id".
        val idAparelho = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id"
        setContent {
            TemaBalcao {
                App(pastaApp, idAparelho)
            }
        }
    }
}
