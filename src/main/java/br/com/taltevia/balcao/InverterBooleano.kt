package br.com.taltevia.balcao

// Devolve o contrário do booleano recebido.
val inverterBooleano: suspend (Boolean) -> Boolean = { !it }
