package br.com.taltevia.balcao

/**
 * Teclado numérico compartilhado — digita sempre da direita para a esquerda e mostra como o
 * caixa digitou (40 → 0,40 → 4,00 para dinheiro; "2,5" para quantidade fracionada; "3" para inteiro).
 * O valor entregue à ponte usa vírgula decimal.
 *
 * O campo guarda um "bruto" só com dígitos e vírgula:
 *  - DINHEIRO: dígitos digitados à direita (centavos fixos); vírgula decorativa.
 *  - QUANTIDADE: parte inteira + vírgula + parte fracionada digitada à direita.
 *  - INTEIRO: só dígitos (vírgula decorativa).
 */
object Numero {

    private const val LIMITE_DIGITOS = 9

    fun deTexto(texto: String, modo: ModoNumero): String {
        // Dots are thousand separators, so "1.234,50" parses as "1234,50".
        val t = texto.trim().replace(".", "")
        return when (modo) {
            ModoNumero.DINHEIRO -> {
                val partes = t.split(",")
                val inteiro = partes[0].filter { it.isDigit() }.trimStart('0')
                // The fraction is padded or cut to exactly two digits, so "4,5" gives "450" and
                // "4,567" gives "456".
                val dec = (partes.getOrNull(1) ?: "")
                    .filter { it.isDigit() }.padEnd(2, '0').take(2)
                (inteiro + dec).trimStart('0')
            }
            ModoNumero.QUANTIDADE -> t.filter { it.isDigit() || it == ',' }
            ModoNumero.INTEIRO -> t.substringBefore(",").filter { it.isDigit() }.trimStart('0')
        }
    }

    fun teclar(bruto: String, tecla: Char, modo: ModoNumero): String {
        when (tecla) {
            '<' -> return bruto.dropLast(1)
            ',' -> return if (modo == ModoNumero.QUANTIDADE) {
                if (bruto.contains(',')) bruto else bruto.ifEmpty { "0" } + ","
            } else bruto
        }
        // tecla numérica
        val decimais = bruto.substringAfter(',', "").length
        val digitos = bruto.count { it.isDigit() }
        // The limit counts every digit, fraction included.
        if (digitos >= LIMITE_DIGITOS) return bruto
        // At most three fraction digits in a quantity.
        if (modo == ModoNumero.QUANTIDADE && bruto.contains(',') && decimais >= 3) return bruto
        if (bruto == "0" && tecla == '0' && modo != ModoNumero.QUANTIDADE) return bruto
        // A lone "0" is replaced by the key, so "0" then "5" gives "5", not "05".
        if (bruto == "0" && modo == ModoNumero.QUANTIDADE) return tecla.toString()
        val novo = bruto + tecla
        // Quantity keeps leading zeros so a fraction like "0,05" survives.
        return if (modo == ModoNumero.QUANTIDADE) novo else novo.trimStart('0')
    }

    /** Valor que vai para a ponte, com vírgula decimal (ex.: `0,40`). */
    fun paraPonte(bruto: String, modo: ModoNumero): String = when (modo) {
        ModoNumero.DINHEIRO -> {
            // Padding to three digits guarantees at least one integer digit, so "40" becomes
            // "0,40" and "5" becomes "0,05"; the last two digits are always the cents.
            val d = bruto.ifEmpty { "0" }.padStart(3, '0')
            "${d.dropLast(2).trimStart('0').ifEmpty { "0" }},${d.takeLast(2)}"
        }
        // A trailing comma is dropped, so "2," goes out as "2".
        ModoNumero.QUANTIDADE -> bruto.trimEnd(',').ifEmpty { "0" }
        ModoNumero.INTEIRO -> bruto.ifEmpty { "0" }
    }

    /** Como aparece na tela: dinheiro com "R$ 0,40" / milhar; quantidade "1" ou "2,5"; inteiro "3". */
    fun mostrar(bruto: String, modo: ModoNumero): String {
        if (modo == ModoNumero.QUANTIDADE) {
            val inteiro = bruto.substringBefore(',').ifEmpty { "0" }
            return milhar(inteiro) + if (bruto.contains(',')) "," + bruto.substringAfter(',') else ""
        }
        val valor = paraPonte(bruto, modo) // "0,40"
        return if (modo == ModoNumero.INTEIRO) milhar(valor) else {
            val inteiro = valor.substringBefore(',')
            val cent = valor.substringAfter(',')
            "R$ ${milhar(inteiro)},$cent"
        }
    }

    /** Verdadeiro quando não há nenhum dígito diferente de zero. */
    fun vazio(bruto: String): Boolean = bruto.none { it.isDigit() && it != '0' }

    private fun milhar(inteiro: String): String =
        inteiro.reversed().chunked(3).joinToString(".").reversed()
}
