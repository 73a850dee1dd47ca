package br.com.taltevia.balcao

import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider

// Estado da ligação da câmera do leitor, mantido numa referência estável com
// campos voláteis para ser lido e alterado de outras threads.
internal class EstadoDoLeitor {
    /**
     * Each field is volatile on its own, so updates are visible across threads but not atomic
     * together.
     */
    @Volatile var descartado: Boolean = false
    @Volatile var provedor: ProcessCameraProvider? = null
    @Volatile var casosDeUso: List<UseCase> = emptyList()
}
