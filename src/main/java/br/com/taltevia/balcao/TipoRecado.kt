package br.com.taltevia.balcao

/** Tipo do aviso mostrado ao usuário. */
enum class TipoRecado { ERRO, SUCESSO, ALERTA }
