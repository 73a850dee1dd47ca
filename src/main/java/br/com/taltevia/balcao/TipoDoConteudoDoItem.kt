package br.com.taltevia.balcao

// Converte o tipo de conteúdo por item num tipo de conteúdo por índice da lista.
class TipoDoConteudoDoItem(
  private val contentType: (Any?) -> Any?,
  private val items: List<Any?>,
) : (Int) -> Any? {
  /**
   * The index must lie within items, or List throws IndexOutOfBoundsException.
   */
  override fun invoke(i: Int): Any? = contentType(items[i])
}
