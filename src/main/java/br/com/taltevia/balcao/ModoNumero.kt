package br.com.taltevia.balcao

// Como o teclado trata os números: dinheiro, quantidade ou inteiro.
enum class ModoNumero { DINHEIRO, QUANTIDADE, INTEIRO }
