package br.com.taltevia.balcao

// A escolha entre tirar nova foto e escolher da galeria, com cada caminho como
// ação própria.
class EscolhaDeFoto(val tirarFoto: () -> Unit, val escolherDaGaleria: () -> Unit)
