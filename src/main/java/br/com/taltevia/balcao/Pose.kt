package br.com.taltevia.balcao

// A lista de poses do mascote: qual imagem corresponde a qual nome do sistema.
object Pose {
    /**
     * Each value is a drawable resource id, usable wherever an image resource is expected.
     */
    val ACENANDO = R.drawable.mascote_acenando
    val EXPLICANDO = R.drawable.mascote_explicando
    val APONTANDO = R.drawable.mascote_apontando
    val COMEMORANDO = R.drawable.mascote_comemorando
    val INVESTIGANDO = R.drawable.mascote_investigando
    val TRABALHANDO = R.drawable.mascote_trabalhando
    val APROVANDO = R.drawable.mascote_aprovando
    val VERIFICANDO = R.drawable.mascote_verificando
    val SUPORTE = R.drawable.mascote_suporte

    val APRESENTANDO = R.drawable.mascote_apresentando
}
