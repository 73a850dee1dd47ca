package br.com.taltevia.balcao

// Converte a chave por item numa chave por índice da lista.
class ChaveDoItem(
  private val key: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within items, or List throws IndexOutOfBoundsException.
   */
  override fun invoke(i: Int): Any? = key(items[i])
}
