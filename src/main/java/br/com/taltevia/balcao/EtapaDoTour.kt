package br.com.taltevia.balcao

/**
 * Equality and copy cover all five fields, alvo included.
 */
data class EtapaDoTour(val id: String, val titulo: String, val texto: String, val pose: Int, val alvo: String? = null) // alvo = elemento a destacar, opcional
