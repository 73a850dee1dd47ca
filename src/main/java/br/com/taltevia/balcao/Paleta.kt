/*
 * Lower-case aliases that point each palette colour and the mono font at their capitalized
 * definitions, so both spellings give the same value.
 */
package br.com.taltevia.balcao

// As telas também chamam a paleta com inicial minúscula.
val azulBalcao = AzulBalcao
val azulEscuro = AzulEscuro
val azulFundo = AzulFundo
val papel = Papel
val tinta = Tinta
val textoForte = TextoForte
val textoSuave = TextoSuave
val borda = Borda
val bordaForte = BordaForte
val fundoSuave = FundoSuave
val perigo = Perigo
val perigoFundo = PerigoFundo
val sucesso = Sucesso
val sucessoFundo = SucessoFundo
val alerta = Alerta
val fonteMono = FonteMono
