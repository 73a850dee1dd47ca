package br.com.taltevia.balcao

/** Devolve a chave do item na posição informada da lista. */
class ItemKeyLookup(
    private val key: (Any) -> Any?,
    private val items: List<Any>
) : (Int) -> Any? {
    /**
     * i must be within items; items[i] throws otherwise.
     */
    override fun invoke(i: Int): Any? = key(items[i])
}
