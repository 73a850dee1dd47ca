package br.com.taltevia.balcao

/** Devolve o tipo de conteúdo do item na posição informada da lista. */
class ItemContentTypeLookup(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * i must be within items; items[i] throws otherwise.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
