"""Cérebro do Balcão: cada função é chamada pelo app com argumentos de texto e devolve um
objeto JSON em texto (veja ponte_base)."""
from ponte_acesso import *  # noqa: F401,F403  início, sessão, nuvem, assinatura
from ponte_estoque import *  # noqa: F401,F403  produtos, contagem, entrada, lista de compras
from ponte_venda import *  # noqa: F401,F403  venda, caixa, fiado, relatórios, pedidos, impressora
from ponte_fiscal import *  # noqa: F401,F403  NFC-e
