package br.com.taltevia.balcao

// As quatro gavetas da barra de baixo.
enum class Aba { INICIO, ESTOQUE, VENDER, MAIS }
