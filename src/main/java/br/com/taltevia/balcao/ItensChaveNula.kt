package br.com.taltevia.balcao

// Tipo de conteúdo padrão: nulo para qualquer item.
object ItensChaveNula : (Any?) -> Any? {
  /**
   * Every item then shares a single content type, the null one.
   */
  override fun invoke(item: Any?): Any? = null
}
