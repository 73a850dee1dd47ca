"""Venda, caixa, fiado, relatórios, Início, Equipe, pedidos do site e impressora (chamados por
Vender, Vendas, Caixa, Fiado, Relatórios, Equipe, Início, Pedidos e Impressora)."""
import base64
import unicodedata
import urllib.parse
import uuid
from datetime import date, datetime, timedelta
from decimal import Decimal

from ponte_base import (ESQUEMAS, SINCRONIZADAS, config, db, decimal_de, definir_config, dinheiro, erro, nuvem, ok,
                        quantidade, registrar_acao, registrar_mudanca, resposta, terminal, usuario_atual)

ESQUEMAS.append("""
-- Formas de pagamento (ids fixos; tipo_nfce = código tPag da NFC-e). troco: aceita valor acima do
-- que falta; exige_cliente: fiado, cria títulos em fiado_titulos.
CREATE TABLE IF NOT EXISTS formas_pagamento (
    id TEXT PRIMARY KEY, descricao TEXT NOT NULL, ordem INTEGER NOT NULL, troco INTEGER NOT NULL DEFAULT 0,
    exige_cliente INTEGER NOT NULL DEFAULT 0, tipo_nfce TEXT NOT NULL);
INSERT OR IGNORE INTO formas_pagamento VALUES
    ('dinheiro', 'Dinheiro', 1, 1, 0, '01'), ('pix', 'Pix', 2, 0, 0, '17'),
    ('debito', 'Cartão de débito', 3, 0, 0, '04'), ('credito', 'Cartão de crédito', 4, 0, 0, '03'),
    ('fiado', 'Fiado', 5, 0, 1, '05');
-- Clientes da loja (a sincronização com a nuvem preenche): venda com cliente e fiado.
CREATE TABLE IF NOT EXISTS clientes (
    id TEXT PRIMARY KEY, nome TEXT NOT NULL, documento TEXT NOT NULL DEFAULT '',
    telefone TEXT NOT NULL DEFAULT '', ativo INTEGER NOT NULL DEFAULT 1);
-- Vendas: situacao 'aberta' (a do carrinho, uma por aparelho), 'concluida' ou 'cancelada'.
-- Dinheiro em texto decimal com ponto; datas "AAAA-MM-DD HH:MM:SS" locais. nota/nota_situacao
-- ficam com a NFC-e (ponte_fiscal grava: texto "NFC-e 12 · série 1" e AUTORIZADA/PENDENTE/...).
CREATE TABLE IF NOT EXISTS vendas (
    id TEXT PRIMARY KEY, numero INTEGER, situacao TEXT NOT NULL, terminal TEXT NOT NULL DEFAULT '',
    caixa_id TEXT, operador_id TEXT NOT NULL DEFAULT '', operador TEXT NOT NULL DEFAULT '',
    operador_perfil TEXT NOT NULL DEFAULT '', cliente_id TEXT NOT NULL DEFAULT '',
    cliente_nome TEXT NOT NULL DEFAULT '', total TEXT NOT NULL DEFAULT '0', troco TEXT NOT NULL DEFAULT '0',
    gelada INTEGER NOT NULL DEFAULT 0, criada_em TEXT NOT NULL, concluida_em TEXT, cancelada_em TEXT,
    motivo_cancelamento TEXT NOT NULL DEFAULT '', autorizador TEXT NOT NULL DEFAULT '',
    pedido_id TEXT NOT NULL DEFAULT '', nota TEXT NOT NULL DEFAULT '', nota_situacao TEXT NOT NULL DEFAULT '');
-- Itens da venda: sequencia única na venda; preco unitário, total = quantidade × preco; custo
-- unitário do produto na hora (para o lucro). produto_id vazio = item sem cadastro (pedido do site).
-- gelada: a escolha Gelada da venda quando o item entrou.
CREATE TABLE IF NOT EXISTS venda_itens (
    id INTEGER PRIMARY KEY AUTOINCREMENT, venda_id TEXT NOT NULL, sequencia INTEGER NOT NULL,
    produto_id TEXT NOT NULL DEFAULT '', codigo TEXT NOT NULL DEFAULT '', descricao TEXT NOT NULL,
    unidade TEXT NOT NULL DEFAULT 'UN', quantidade TEXT NOT NULL, preco TEXT NOT NULL, total TEXT NOT NULL,
    custo TEXT NOT NULL DEFAULT '0', gelada INTEGER NOT NULL DEFAULT 0);
-- Pagamentos da venda: valor entregue; troco sai do pagamento em dinheiro (líquido = valor - troco).
CREATE TABLE IF NOT EXISTS venda_pagamentos (
    id INTEGER PRIMARY KEY AUTOINCREMENT, venda_id TEXT NOT NULL, sequencia INTEGER NOT NULL,
    forma_id TEXT NOT NULL, descricao TEXT NOT NULL, valor TEXT NOT NULL, troco TEXT NOT NULL DEFAULT '0');
-- Caixas (gaveta) abertos e fechados; aberto = fechado_em nulo; gaveta = dinheiro nela agora.
CREATE TABLE IF NOT EXISTS caixas (
    id TEXT PRIMARY KEY, terminal TEXT NOT NULL, operador TEXT NOT NULL, abertura TEXT NOT NULL,
    aberto_em TEXT NOT NULL, gaveta TEXT NOT NULL DEFAULT '0', fechado_em TEXT, esperado TEXT, contado TEXT, diferenca TEXT,
    fechado_por TEXT NOT NULL DEFAULT '');
-- Movimentos do caixa, com sinal: abertura, sangria (-), reforco, venda (líquido por forma),
-- cancelamento (-), fiado (recebimento). Gaveta = soma dos de forma 'dinheiro'.
CREATE TABLE IF NOT EXISTS caixa_movimentos (
    id INTEGER PRIMARY KEY AUTOINCREMENT, caixa_id TEXT NOT NULL, tipo TEXT NOT NULL, forma_id TEXT NOT NULL,
    valor TEXT NOT NULL, motivo TEXT NOT NULL DEFAULT '', venda_id TEXT NOT NULL DEFAULT '',
    quando TEXT NOT NULL, usuario TEXT NOT NULL DEFAULT '');
-- Títulos do fiado: um por venda paga no fiado; saldo baixa com os recebimentos.
CREATE TABLE IF NOT EXISTS fiado_titulos (
    id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id TEXT NOT NULL, venda_id TEXT NOT NULL,
    descricao TEXT NOT NULL, valor TEXT NOT NULL, saldo TEXT NOT NULL, criado_em TEXT NOT NULL,
    vencimento TEXT NOT NULL, situacao TEXT NOT NULL DEFAULT 'aberto');
-- Recebimentos do fiado (lançamentos que abatem os títulos).
CREATE TABLE IF NOT EXISTS fiado_lancamentos (
    id INTEGER PRIMARY KEY AUTOINCREMENT, cliente_id TEXT NOT NULL, valor TEXT NOT NULL,
    forma_id TEXT NOT NULL, quando TEXT NOT NULL, usuario TEXT NOT NULL DEFAULT '');
-- Pedidos do site já tratados neste aparelho: venda lançada e recebimento.
CREATE TABLE IF NOT EXISTS pedidos_locais (
    pedido_id TEXT PRIMARY KEY, venda_id TEXT NOT NULL DEFAULT '', venda_lancada INTEGER NOT NULL DEFAULT 0,
    recebido INTEGER NOT NULL DEFAULT 0);
""")
# Vindas de outros aparelhos e do Gestão: clientes, vendas (sem itens) e caixas da loja.
SINCRONIZADAS.update({"clientes", "vendas", "caixas"})

ZERO = Decimal(0)
PERFIS_SUPERVISOR = {"dono", "gerente", "supervisor", "admin", "administrador"}


# ---- apoio ----
def _agora():
    return datetime.now().strftime("%Y-%m-%d %H:%M:%S")


def _hora(quando):
    """"2024-03-12 08:15:00" -> "08:15"; de outro dia, "12/03 08:15"."""
    if not quando:
        return ""
    d = datetime.strptime(quando[:19], "%Y-%m-%d %H:%M:%S")
    return d.strftime("%H:%M") if d.date() == date.today() else d.strftime("%d/%m %H:%M")


def _d(texto):
    return Decimal(texto or "0")


def _usuario():
    return usuario_atual() or {"id": "", "nome": "", "perfil": ""}


def _formas():
    return db().execute("SELECT * FROM formas_pagamento ORDER BY ordem").fetchall()


def _forma(forma_id):
    return db().execute("SELECT * FROM formas_pagamento WHERE id = ?", (forma_id,)).fetchone()


def _periodo(periodo, hoje=None):
    """"hoje" | "semana" (7 dias) | "mes" -> (início, fim) em texto, fim exclusivo."""
    hoje = hoje or date.today()
    inicio = {"hoje": hoje, "semana": hoje - timedelta(days=6), "mes": hoje.replace(day=1)}.get(periodo)
    if inicio is None:
        raise ValueError(f"período desconhecido: {periodo}")
    return str(inicio), str(hoje + timedelta(days=1))


def _vendas_entre(inicio, fim):
    return db().execute("SELECT * FROM vendas WHERE situacao = 'concluida' AND concluida_em >= ? "
                        "AND concluida_em < ? ORDER BY concluida_em", (inicio, fim)).fetchall()


# ---- caixa deste aparelho ----
def _caixa():
    cid = config("caixa_id")
    return db().execute("SELECT * FROM caixas WHERE id = ? AND fechado_em IS NULL", (cid,)).fetchone() if cid else None


def _movimentar(caixa_id, tipo, forma_id, valor, motivo="", venda_id=""):
    quando = _agora()
    cur = db().execute("INSERT INTO caixa_movimentos (caixa_id, tipo, forma_id, valor, motivo, venda_id, quando, "
                       "usuario) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
                       (caixa_id, tipo, forma_id, str(valor), motivo, venda_id, quando, _usuario()["nome"]))
    registrar_mudanca("caixa_movimentos", cur.lastrowid, {
        "caixa_id": caixa_id, "tipo": tipo, "forma_id": forma_id, "valor": str(valor), "motivo": motivo,
        "venda_id": venda_id, "quando": quando, "usuario": _usuario()["nome"]})
    db().execute("UPDATE caixas SET gaveta = ? WHERE id = ?", (str(_gaveta(caixa_id)), caixa_id))
    _mudou_caixa(caixa_id)


def _mudou_caixa(caixa_id):
    registrar_mudanca("caixas", caixa_id, dict(db().execute("SELECT * FROM caixas WHERE id = ?", (caixa_id,)).fetchone()))


def _gaveta(caixa_id):
    return sum((_d(v) for (v,) in db().execute(
        "SELECT valor FROM caixa_movimentos WHERE caixa_id = ? AND forma_id = 'dinheiro'", (caixa_id,))), ZERO)


def _cego():
    return config("loja_caixa_cego") == "1"  # ajuste da loja (Gestão), vem na sincronização


def caixa_situacao():
    c = _caixa()
    s = {"terminal": terminal(), "aberto": c is not None, "cego": _cego()}
    if c is not None:
        s.update(gaveta=dinheiro(_gaveta(c["id"])), operador=c["operador"], desde=_hora(c["aberto_em"]))
    return resposta(s)


def caixa_abrir(valor):
    if _caixa() is not None:
        return resposta({"erro": "O caixa deste celular já está aberto."})
    v = decimal_de(valor)
    cid, quando, usuario = uuid.uuid4().hex, _agora(), _usuario()
    db().execute("INSERT INTO caixas (id, terminal, operador, abertura, aberto_em) VALUES (?, ?, ?, ?, ?)",
                 (cid, terminal(), usuario["nome"], str(v), quando))
    definir_config("caixa_id", cid)
    _movimentar(cid, "abertura", "dinheiro", v, "Abertura")
    registrar_acao("Abriu o caixa", "R$ " + dinheiro(v))
    return caixa_situacao()


def caixa_movimentar(tipo, valor, motivo):
    c = _caixa()
    if c is None:
        return resposta({"erro": "Abra o caixa primeiro."})
    v = decimal_de(valor)
    if v <= 0:
        return resposta({"erro": "Digite o valor."})
    if tipo == "sangria":
        if v > _gaveta(c["id"]):
            return resposta({"erro": "A gaveta não tem esse valor."})
        v = -v
    _movimentar(c["id"], "sangria" if tipo == "sangria" else "reforco", "dinheiro", v, motivo)
    registrar_acao("Sangria" if tipo == "sangria" else "Reforço", f"R$ {dinheiro(abs(v))} · {motivo}")
    return caixa_situacao()


def _resumo(c):
    por_forma = []
    for f in _formas():
        soma = sum((_d(v) for (v,) in db().execute(
            "SELECT valor FROM caixa_movimentos WHERE caixa_id = ? AND forma_id = ? "
            "AND tipo IN ('venda', 'cancelamento', 'fiado')", (c["id"], f["id"]))), ZERO)
        if soma:
            por_forma.append({"forma": f["descricao"], "valor": dinheiro(soma)})
    return {"cego": _cego(), "abertura": dinheiro(_d(c["abertura"])), "esperado": dinheiro(_gaveta(c["id"])),
            "por_forma": por_forma}


def caixa_resumo_fechamento():
    c = _caixa()
    if c is None:
        return erro("O caixa deste celular está fechado.")
    return ok(**_resumo(c))


def caixa_fechar(valor):
    c = _caixa()
    if c is None:
        return erro("O caixa deste celular está fechado.")
    contado, esperado = decimal_de(valor), _gaveta(c["id"])
    diferenca = contado - esperado
    quando = _agora()
    db().execute("UPDATE caixas SET fechado_em = ?, esperado = ?, contado = ?, diferenca = ?, fechado_por = ? "
                 "WHERE id = ?", (quando, str(esperado), str(contado), str(diferenca), _usuario()["nome"], c["id"]))
    _mudou_caixa(c["id"])
    definir_config("caixa_id", None)
    registrar_acao("Fechou o caixa", "Diferença R$ " + dinheiro(diferenca))
    return ok(mensagem="Caixa fechado. Diferença R$ " + dinheiro(diferenca))


# ---- venda aberta (estado S) ----
def _venda():
    vid = config("venda_aberta_id")
    return db().execute("SELECT * FROM vendas WHERE id = ? AND situacao = 'aberta'", (vid,)).fetchone() if vid else None


def _itens(venda_id):
    return db().execute("SELECT * FROM venda_itens WHERE venda_id = ? ORDER BY sequencia", (venda_id,)).fetchall()


def _descricao(item):
    return item["descricao"] + (" (gelada)" if item["gelada"] else "")


def _pagamentos(venda_id):
    return db().execute("SELECT * FROM venda_pagamentos WHERE venda_id = ? ORDER BY sequencia", (venda_id,)).fetchall()


def _contas(venda_id):
    """(total, pago, falta, troco) da venda."""
    total = sum((_d(i["total"]) for i in _itens(venda_id)), ZERO)
    pago = sum((_d(p["valor"]) for p in _pagamentos(venda_id)), ZERO)
    return total, pago, max(total - pago, ZERO), max(pago - total, ZERO)


def _situacao():
    v = _venda()
    formas = [{"id": f["id"], "descricao": f["descricao"], "exige_cliente": bool(f["exige_cliente"]),
               "e_crediario": bool(f["exige_cliente"])} for f in _formas()]
    s = {"aberta": v is not None, "caixa_aberto": _caixa() is not None, "itens": [],
         "gelada_ligada": config("loja_gelada") == "1",  # ajuste da loja (Gestão), vem na sincronização
         "gelada": False, "cliente": "", "total": "0,00", "pago": "0,00", "falta": "0,00", "troco": "0,00",
         "pagamentos": [], "formas": formas}
    if v is not None:
        total, pago, falta, troco = _contas(v["id"])
        s.update(gelada=bool(v["gelada"]), cliente=v["cliente_nome"], total=dinheiro(total), pago=dinheiro(pago),
                 falta=dinheiro(falta), troco=dinheiro(troco),
                 itens=[{"sequencia": i["sequencia"], "descricao": _descricao(i),
                         "quantidade": quantidade(_d(i["quantidade"])), "unidade": i["unidade"],
                         "preco": dinheiro(_d(i["preco"])), "total": dinheiro(_d(i["total"]))} for i in _itens(v["id"])],
                 pagamentos=[{"sequencia": p["sequencia"], "descricao": p["descricao"], "forma": p["descricao"],
                              "valor": dinheiro(_d(p["valor"]))} for p in _pagamentos(v["id"])])
    return s


def _s():
    return resposta(_situacao())


def _sem_venda():
    return resposta({"erro": "Comece uma venda primeiro."})


def venda_situacao():
    return _s()


def venda_iniciar():
    if _caixa() is None:
        return resposta({"erro": "Abra o caixa antes de vender."})
    if _venda() is None:
        vid, u = uuid.uuid4().hex, _usuario()
        db().execute("INSERT INTO vendas (id, situacao, terminal, operador_id, operador, operador_perfil, criada_em) "
                     "VALUES (?, 'aberta', ?, ?, ?, ?, ?)", (vid, terminal(), u["id"], u["nome"], u["perfil"], _agora()))
        definir_config("venda_aberta_id", vid)
    return _s()


def _achar_produto(codigo):
    """Código de barras, código interno e, por fim, nome: (produto, None) ou (None, erro)."""
    for coluna in ("codigo_barras", "codigo"):
        p = db().execute(f"SELECT * FROM produtos WHERE ativo = 1 AND {coluna} = ? AND {coluna} <> ''",
                         (codigo,)).fetchone()
        if p:
            return p, None
    achados = db().execute("SELECT * FROM produtos WHERE ativo = 1 AND descricao LIKE ?", (f"%{codigo}%",)).fetchall()
    exatos = [p for p in achados if p["descricao"].lower() == codigo.lower()]
    if len(exatos) == 1 or len(achados) == 1:
        return (exatos or achados)[0], None
    if achados:
        return None, f"{len(achados)} produtos com “{codigo}” no nome. Use o código."
    return None, f"Produto não encontrado: {codigo}."


def venda_adicionar(codigo, quantidade_texto):
    v = _venda()
    if v is None:
        return _sem_venda()
    codigo = codigo.strip()
    p, problema = _achar_produto(codigo)
    if p is None:
        return resposta({"erro": problema})
    q = decimal_de(quantidade_texto) or Decimal(1)
    preco = _d(p["preco_venda"])
    linha = db().execute("SELECT * FROM venda_itens WHERE venda_id = ? AND produto_id = ? AND preco = ? "
                         "AND gelada = ?", (v["id"], p["id"], str(preco), v["gelada"])).fetchone()
    if linha:
        nova = _d(linha["quantidade"]) + q
        db().execute("UPDATE venda_itens SET quantidade = ?, total = ? WHERE id = ?",
                     (str(nova), str((nova * preco).quantize(Decimal("0.01"))), linha["id"]))
    else:
        seq = db().execute("SELECT COALESCE(MAX(sequencia), 0) + 1 FROM venda_itens WHERE venda_id = ?",
                           (v["id"],)).fetchone()[0]
        db().execute("INSERT INTO venda_itens (venda_id, sequencia, produto_id, codigo, descricao, unidade, quantidade, "
                     "preco, total, custo, gelada) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                     (v["id"], seq, p["id"], p["codigo_barras"] or p["codigo"], p["descricao"], p["unidade"], str(q),
                      str(preco), str((q * preco).quantize(Decimal("0.01"))), p["preco_custo"], v["gelada"]))
    return _s()


def venda_gelada(flag):
    v = _venda()
    if v is None:
        return _sem_venda()
    db().execute("UPDATE vendas SET gelada = ? WHERE id = ?", (1 if flag == "1" else 0, v["id"]))
    return _s()


def venda_remover(sequencia):
    v = _venda()
    if v is None:
        return _sem_venda()
    db().execute("DELETE FROM venda_itens WHERE venda_id = ? AND sequencia = ?", (v["id"], int(sequencia)))
    return _s()


def venda_estornar(sequencia):
    v = _venda()
    if v is None:
        return _sem_venda()
    db().execute("DELETE FROM venda_pagamentos WHERE venda_id = ? AND sequencia = ?", (v["id"], int(sequencia)))
    return _s()


def venda_tirar_pagamentos():
    v = _venda()
    if v is None:
        return _sem_venda()
    db().execute("DELETE FROM venda_pagamentos WHERE venda_id = ?", (v["id"],))
    return _s()


def venda_pagar(forma_id, valor):
    v = _venda()
    if v is None:
        return _sem_venda()
    f = _forma(forma_id)
    if f is None:
        return resposta({"erro": "Forma de pagamento desconhecida."})
    total, pago, falta, troco = _contas(v["id"])
    valor = decimal_de(valor)
    if not _itens(v["id"]):
        return resposta({"erro": "O carrinho está vazio."})
    if valor <= 0:
        return resposta({"erro": "Digite o valor."})
    if falta == 0:
        return resposta({"erro": "A venda já está paga."})
    if f["exige_cliente"] and not v["cliente_id"]:
        return resposta({"erro": f"Escolha o cliente antes de lançar {f['descricao'].lower()}."})
    if valor > falta and not f["troco"]:
        return resposta({"erro": f"{f['descricao']} não pode passar do que falta (R$ {dinheiro(falta)})."})
    seq = db().execute("SELECT COALESCE(MAX(sequencia), 0) + 1 FROM venda_pagamentos WHERE venda_id = ?",
                       (v["id"],)).fetchone()[0]
    db().execute("INSERT INTO venda_pagamentos (venda_id, sequencia, forma_id, descricao, valor) VALUES (?, ?, ?, ?, ?)",
                 (v["id"], seq, f["id"], f["descricao"], str(valor)))
    return _s()


def venda_clientes(termo):
    t = f"%{termo.strip()}%"
    digitos = "".join(c for c in termo if c.isdigit())
    linhas = db().execute(
        "SELECT * FROM clientes WHERE ativo = 1 AND (nome LIKE ? OR (? <> '' AND (REPLACE(REPLACE(REPLACE(REPLACE("
        "documento, '.', ''), '-', ''), '/', ''), ' ', '') LIKE ? OR REPLACE(REPLACE(REPLACE(REPLACE(telefone, '(', ''), "
        "')', ''), '-', ''), ' ', '') LIKE ?))) ORDER BY nome COLLATE NOCASE LIMIT 30",
        (t, digitos, f"%{digitos}%", f"%{digitos}%")).fetchall()
    return resposta({"clientes": [{"id": c["id"], "nome": c["nome"], "documento": c["documento"],
                                   "telefone": c["telefone"]} for c in linhas]})


def venda_cliente(cliente_id):
    v = _venda()
    if v is None:
        return _sem_venda()
    c = db().execute("SELECT * FROM clientes WHERE id = ?", (cliente_id,)).fetchone()
    if c is None:
        return resposta({"erro": "Cliente não encontrado."})
    db().execute("UPDATE vendas SET cliente_id = ?, cliente_nome = ? WHERE id = ?", (c["id"], c["nome"], v["id"]))
    return _s()


def venda_cancelar():
    v = _venda()
    if v is not None:
        for tabela in ("venda_pagamentos", "venda_itens"):
            db().execute(f"DELETE FROM {tabela} WHERE venda_id = ?", (v["id"],))
        db().execute("DELETE FROM vendas WHERE id = ?", (v["id"],))
    definir_config("venda_aberta_id", None)
    return _s()


# ---- Pix copia-e-cola (BR Code EMV) ----
def _emv(campo, valor):
    return f"{campo}{len(valor):02d}{valor}"


def _ascii(texto, limite):
    texto = unicodedata.normalize("NFKD", texto).encode("ascii", "ignore").decode("ascii")
    return texto.strip()[:limite]


def _crc16(texto):
    """CRC16-CCITT (polinômio 0x1021, início 0xFFFF), como pede o BR Code."""
    crc = 0xFFFF
    for byte in texto.encode("utf-8"):
        crc ^= byte << 8
        for _ in range(8):
            crc = ((crc << 1) ^ 0x1021) if crc & 0x8000 else crc << 1
            crc &= 0xFFFF
    return f"{crc:04X}"


def pix_copia_e_cola(chave, valor, nome, cidade, txid="***"):
    txid = "".join(c for c in txid if c.isalnum())[:25] or "***"
    dados = (_emv("00", "01") + _emv("26", _emv("00", "br.gov.bcb.pix") + _emv("01", chave.strip()))
             + _emv("52", "0000") + _emv("53", "986") + _emv("54", f"{valor:.2f}") + _emv("58", "BR")
             + _emv("59", _ascii(nome, 25) or "LOJA") + _emv("60", _ascii(cidade, 15) or "BRASIL")
             + _emv("62", _emv("05", txid)) + "6304")
    return dados + _crc16(dados)


def venda_pix(valor):
    v = _venda()
    if v is None:
        return erro("Comece uma venda primeiro.")
    chave = config("loja_pix_chave")
    if not chave:
        return erro("A loja ainda não tem chave Pix. Cadastre no escritório.")
    valor = decimal_de(valor)
    falta = _contas(v["id"])[2]
    if valor <= 0:
        return erro("Digite o valor.")
    if valor > falta:
        return erro(f"O Pix não pode passar do que falta (R$ {dinheiro(falta)}).")
    payload = pix_copia_e_cola(chave, valor, config("loja_nome"), config("loja_cidade"), v["id"])
    return ok(payload=payload, valor=dinheiro(valor))


# ---- concluir, recibo ----
def _fechar_venda(venda_id, cliente_id=""):
    """Conclui a venda já com itens e pagamentos: número, troco, estoque, caixa, fiado, nuvem."""
    total, pago, _, troco = _contas(venda_id)
    if troco:
        dinheiro_pago = db().execute("SELECT * FROM venda_pagamentos WHERE venda_id = ? AND forma_id = 'dinheiro' "
                                     "ORDER BY sequencia DESC", (venda_id,)).fetchone()
        if dinheiro_pago is None or _d(dinheiro_pago["valor"]) < troco:
            return "Os pagamentos passam do total. Tire o que sobrou."
        db().execute("UPDATE venda_pagamentos SET troco = ? WHERE id = ?", (str(troco), dinheiro_pago["id"]))
    numero = int(config("venda_proximo_numero", "1"))
    definir_config("venda_proximo_numero", numero + 1)
    quando, caixa = _agora(), _caixa()
    db().execute("UPDATE vendas SET situacao = 'concluida', numero = ?, total = ?, troco = ?, concluida_em = ?, "
                 "caixa_id = ? WHERE id = ?", (numero, str(total), str(troco), quando,
                                               caixa["id"] if caixa else None, venda_id))
    venda = db().execute("SELECT * FROM vendas WHERE id = ?", (venda_id,)).fetchone()
    for i in _itens(venda_id):
        _mexer_estoque(i["produto_id"], -_d(i["quantidade"]))
    for p in _pagamentos(venda_id):
        liquido = _d(p["valor"]) - _d(p["troco"])
        if caixa:
            _movimentar(caixa["id"], "venda", p["forma_id"], liquido, f"Venda {numero}", venda_id)
        if p["forma_id"] == "fiado":
            prazo = int(config("fiado_prazo_dias", "30"))
            db().execute("INSERT INTO fiado_titulos (cliente_id, venda_id, descricao, valor, saldo, criado_em, vencimento) "
                         "VALUES (?, ?, ?, ?, ?, ?, ?)", (venda["cliente_id"], venda_id, f"Venda {numero}", str(liquido),
                                                          str(liquido), quando, str(date.today() + timedelta(days=prazo))))
    _mudou_venda(venda_id)
    definir_config("ultima_venda_id", venda_id)
    return None


def _mexer_estoque(produto_id, delta):
    if not produto_id:
        return
    p = db().execute("SELECT estoque FROM produtos WHERE id = ?", (produto_id,)).fetchone()
    if p is None:
        return
    novo = _d(p["estoque"]) + delta
    db().execute("UPDATE produtos SET estoque = ? WHERE id = ?", (str(novo), produto_id))
    registrar_mudanca("produtos", produto_id, dict(db().execute("SELECT * FROM produtos WHERE id = ?",
                                                                (produto_id,)).fetchone()))


def _mudou_venda(venda_id):
    dados = dict(db().execute("SELECT * FROM vendas WHERE id = ?", (venda_id,)).fetchone())
    dados["itens"] = [dict(i) for i in _itens(venda_id)]
    dados["pagamentos"] = [dict(p) for p in _pagamentos(venda_id)]
    registrar_mudanca("vendas", venda_id, dados)


def _linha(esquerda, direita="", largura=32):
    espaco = largura - len(esquerda) - len(direita)
    if espaco < 1:
        return esquerda[:largura] + ("\n" + direita.rjust(largura) if direita else "")
    return esquerda + " " * espaco + direita


def texto_recibo(venda_id):
    """Recibo da venda em texto de 32 colunas (tela e impressora)."""
    v = db().execute("SELECT * FROM vendas WHERE id = ?", (venda_id,)).fetchone()
    traco = "-" * 32
    linhas = [(config("loja_nome") or "Balcão")[:32].center(32)]
    if config("loja_cnpj"):
        linhas.append(("CNPJ " + config("loja_cnpj"))[:32].center(32))
    if config("loja_cidade"):
        linhas.append(config("loja_cidade")[:32].center(32))
    quando = datetime.strptime(v["concluida_em"][:19], "%Y-%m-%d %H:%M:%S").strftime("%d/%m/%Y %H:%M")
    linhas += [traco, _linha(f"Venda {v['numero']}", quando), traco]
    for i in _itens(venda_id):
        linhas.append(_descricao(i)[:32])
        linhas.append(_linha(f"  {quantidade(_d(i['quantidade']))} {i['unidade']} x {dinheiro(_d(i['preco']))}",
                             dinheiro(_d(i["total"]))))
    linhas += [traco, _linha("TOTAL", "R$ " + dinheiro(_d(v["total"])))]
    for p in _pagamentos(venda_id):
        linhas.append(_linha(p["descricao"], dinheiro(_d(p["valor"]))))
    if _d(v["troco"]):
        linhas.append(_linha("Troco", dinheiro(_d(v["troco"]))))
    if v["cliente_nome"]:
        linhas.append(("Cliente: " + v["cliente_nome"])[:32])
    linhas.append(f"{v['operador']} · {v['terminal']}"[:32])
    if v["situacao"] == "cancelada":
        linhas.append("VENDA CANCELADA".center(32))
    linhas += [traco, "Obrigado pela preferência!".center(32), "Não é documento fiscal".center(32)]
    return "\n".join(linhas)


def venda_concluir():
    v = _venda()
    if v is None:
        return erro("Comece uma venda primeiro.")
    if not _itens(v["id"]):
        return erro("O carrinho está vazio.")
    if _contas(v["id"])[2] > 0:
        return erro("Ainda falta pagar R$ " + dinheiro(_contas(v["id"])[2]) + ".")
    problema = _fechar_venda(v["id"])
    if problema:
        return erro(problema)
    definir_config("venda_aberta_id", None)
    feita = db().execute("SELECT * FROM vendas WHERE id = ?", (v["id"],)).fetchone()
    return ok(recibo=texto_recibo(v["id"]), numero=str(feita["numero"]), troco=dinheiro(_d(feita["troco"])),
              venda_id=v["id"])


# ---- ESC/POS (58 mm, 32 colunas) ----
def escpos_cupom(texto, qrcode=""):
    """Texto (e QR Code nativo, opcional) em bytes ESC/POS, em base64: iniciar, página de código 850
    (acentos do português), linhas, avanço e corte."""
    b = bytearray(b"\x1b@\x1bt\x02")
    for linha in texto.split("\n"):
        b += linha.encode("cp850", "replace") + b"\n"
    if qrcode:
        dados = qrcode.encode("ascii", "replace")
        n = len(dados) + 3
        b += b"\x1ba\x01"  # centralizar
        b += b"\x1d(k\x04\x001A2\x00"  # modelo 2
        b += b"\x1d(k\x03\x001C\x05"  # tamanho do módulo
        b += b"\x1d(k\x03\x001E1"  # correção M
        b += b"\x1d(k" + bytes([n % 256, n // 256]) + b"1P0" + dados
        b += b"\x1d(k\x03\x001Q0\n\x1ba\x00"
    b += b"\x1bd\x04\x1dV\x01"
    return base64.b64encode(bytes(b)).decode("ascii")


def recibo_escpos(venda_id=""):
    """Recibo da última venda concluída (ou da venda dada, para a 2ª via de uma venda antiga)."""
    venda_id = venda_id or config("ultima_venda_id")
    if not venda_id or db().execute("SELECT 1 FROM vendas WHERE id = ? AND situacao <> 'aberta'",
                                    (venda_id,)).fetchone() is None:
        return erro("Nenhuma venda concluída para imprimir.")
    return ok(escpos=escpos_cupom(texto_recibo(venda_id)))


def impressora_situacao():
    return resposta({"mac": config("impressora_mac"), "nome": config("impressora_nome")})


def impressora_definir(mac, nome):
    if not mac.strip():
        return resposta({"erro": "Escolha uma impressora da lista."})
    definir_config("impressora_mac", mac)
    definir_config("impressora_nome", nome or mac)
    return resposta({"ok": True})


def imprimir_teste():
    texto = "\n".join([
        "TESTE DE IMPRESSÃO".center(32), (config("loja_nome") or "Balcão")[:32].center(32), "-" * 32,
        datetime.now().strftime("%d/%m/%Y %H:%M"), "Acentos: ação, pão, café, avó", "Ç Ã Õ É Í Ó Ú Â Ê Ô À",
        "12345678901234567890123456789012", "-" * 32, "Impressora pronta!".center(32)])
    return ok(escpos=escpos_cupom(texto))


# ---- vendas do dia e cancelamento ----
def vendas_do_dia(dia):
    try:
        inicio = date.fromisoformat(dia)
    except ValueError:
        return erro("Dia inválido.")
    vendas = []
    for v in db().execute("SELECT * FROM vendas WHERE situacao IN ('concluida', 'cancelada') AND concluida_em >= ? "
                          "AND concluida_em < ? ORDER BY concluida_em DESC",
                          (str(inicio), str(inicio + timedelta(days=1)))):
        vendas.append({
            "id": v["id"], "numero": str(v["numero"]), "hora": v["concluida_em"][11:16],
            "cancelada": v["situacao"] == "cancelada", "total": dinheiro(_d(v["total"])),
            "formas": " · ".join(dict.fromkeys(p["descricao"] for p in _pagamentos(v["id"]))),
            "nota": v["nota"], "nota_situacao": v["nota_situacao"], "operador": v["operador"],
            "terminal": v["terminal"],
            "itens": [{"descricao": _descricao(i), "quantidade": f"{quantidade(_d(i['quantidade']))} {i['unidade']}",
                       "total": dinheiro(_d(i["total"]))} for i in _itens(v["id"])]})
    return ok(vendas=vendas)


def _supervisor(login, senha):
    """Confere usuário e senha com o módulo de acesso: dict do usuário ou None."""
    import ponte_acesso
    return ponte_acesso.conferir_usuario(login, senha)


def venda_cancelar_concluida(venda_id, motivo, supervisor=None, senha=None):
    v = db().execute("SELECT * FROM vendas WHERE id = ?", (venda_id,)).fetchone()
    if v is None or v["situacao"] == "aberta":
        return erro("Venda não encontrada.")
    if v["situacao"] == "cancelada":
        return erro("Esta venda já está cancelada.")
    motivo = motivo.strip()
    com_nota = v["nota_situacao"] in ("AUTORIZADA", "CONTINGENCIA", "PENDENTE")
    if len(motivo) < (15 if com_nota else 3) or len(motivo) > 255:
        return erro(f"Escreva o motivo com {15 if com_nota else 3} a 255 letras.")
    autorizador = ""
    if _usuario()["perfil"].lower() not in PERFIS_SUPERVISOR:
        if supervisor is None:
            return erro("Peça a um supervisor para autorizar.", precisa_supervisor=True)
        quem = _supervisor(supervisor, senha or "")
        if quem is None:
            return erro("Usuário ou senha do supervisor não conferem.")
        if quem["perfil"].lower() not in PERFIS_SUPERVISOR:
            return erro(f"{quem['nome']} não pode autorizar cancelamentos.")
        autorizador = quem["nome"]
    if com_nota:
        import ponte_fiscal
        problema = ponte_fiscal.nfce_cancelar_venda(venda_id, motivo)
        if problema:
            return erro(problema)
    for i in _itens(venda_id):
        _mexer_estoque(i["produto_id"], _d(i["quantidade"]))
    caixa = _caixa()
    for p in _pagamentos(venda_id):
        if caixa:
            _movimentar(caixa["id"], "cancelamento", p["forma_id"], -(_d(p["valor"]) - _d(p["troco"])),
                        f"Cancelou a venda {v['numero']}", venda_id)
    db().execute("UPDATE fiado_titulos SET saldo = '0', situacao = 'cancelado' WHERE venda_id = ?", (venda_id,))
    db().execute("UPDATE vendas SET situacao = 'cancelada', cancelada_em = ?, motivo_cancelamento = ?, autorizador = ? "
                 "WHERE id = ?", (_agora(), motivo, autorizador, venda_id))
    _mudou_venda(venda_id)
    registrar_acao("Cancelou a venda", f"{v['numero']} · {motivo}", autorizador)
    return ok(mensagem=f"Venda {v['numero']} cancelada.")


# ---- fiado ----
def _titulos_abertos(cliente_id):
    return db().execute("SELECT * FROM fiado_titulos WHERE cliente_id = ? AND situacao = 'aberto' "
                        "ORDER BY criado_em, id", (cliente_id,)).fetchall()


def fiado_devedores():
    devedores, total = [], ZERO
    for c in db().execute("SELECT DISTINCT c.* FROM clientes c JOIN fiado_titulos t ON t.cliente_id = c.id "
                          "WHERE t.situacao = 'aberto'"):
        titulos = _titulos_abertos(c["id"])
        saldo = sum((_d(t["saldo"]) for t in titulos), ZERO)
        total += saldo
        devedores.append({"pessoa_id": c["id"], "nome": c["nome"], "titulos": len(titulos),
                          "mais_antigo": titulos[0]["criado_em"][8:10] + "/" + titulos[0]["criado_em"][5:7],
                          "telefone": c["telefone"], "saldo": dinheiro(saldo), "_saldo": saldo})
    devedores.sort(key=lambda d: d.pop("_saldo"), reverse=True)
    return resposta({"devedores": devedores, "total": dinheiro(total)})


def fiado_detalhe(pessoa_id):
    hoje, titulos, saldo = date.today(), [], ZERO
    for t in _titulos_abertos(pessoa_id):
        vence = date.fromisoformat(t["vencimento"])
        saldo += _d(t["saldo"])
        titulos.append({"vencida": vence < hoje, "descricao": t["descricao"], "vencimento": vence.strftime("%d/%m/%Y"),
                        "atraso": max((hoje - vence).days, 0), "saldo": dinheiro(_d(t["saldo"]))})
    formas = [{"id": f["id"], "descricao": f["descricao"]} for f in _formas() if not f["exige_cliente"]]
    return resposta({"formas": formas, "titulos": titulos, "encargos": "0,00", "total": dinheiro(saldo),
                     "saldo": dinheiro(saldo)})


def fiado_receber(pessoa_id, valor, forma_id):
    f = _forma(forma_id)
    if f is None or f["exige_cliente"]:
        return erro("Escolha como o cliente está pagando.")
    restante = decimal_de(valor)
    if restante <= 0:
        return erro("Digite o valor.")
    titulos = _titulos_abertos(pessoa_id)
    if not titulos:
        return erro("Este cliente não deve nada.")
    recebido, quitadas, afetadas = ZERO, 0, 0
    for t in titulos:
        if restante <= 0:
            break
        abate = min(restante, _d(t["saldo"]))
        saldo = _d(t["saldo"]) - abate
        db().execute("UPDATE fiado_titulos SET saldo = ?, situacao = ? WHERE id = ?",
                     (str(saldo), "quitado" if saldo == 0 else "aberto", t["id"]))
        registrar_mudanca("fiado_titulos", t["id"], {"id": t["id"], "venda_id": t["venda_id"], "saldo": str(saldo)})
        restante, recebido, afetadas = restante - abate, recebido + abate, afetadas + 1
        quitadas += saldo == 0
    quando = _agora()
    cur = db().execute("INSERT INTO fiado_lancamentos (cliente_id, valor, forma_id, quando, usuario) "
                       "VALUES (?, ?, ?, ?, ?)", (pessoa_id, str(recebido), forma_id, quando, _usuario()["nome"]))
    registrar_mudanca("fiado_lancamentos", cur.lastrowid, {"cliente_id": pessoa_id, "valor": str(recebido),
                                                           "forma_id": forma_id, "quando": quando})
    nome = db().execute("SELECT nome FROM clientes WHERE id = ?", (pessoa_id,)).fetchone()
    caixa = _caixa()
    if caixa:
        _movimentar(caixa["id"], "fiado", forma_id, recebido, "Fiado de " + (nome[0] if nome else ""))
    registrar_acao("Recebeu fiado", f"{nome[0] if nome else ''} · R$ {dinheiro(recebido)}")
    return ok(quitadas=quitadas, afetadas=afetadas)


# ---- Início, Equipe, Relatórios ----
def _soma_vendas(inicio, fim):
    vendas = _vendas_entre(inicio, fim)
    return {"faturamento": dinheiro(sum((_d(v["total"]) for v in vendas), ZERO)), "vendas": len(vendas)}


def _caixas_abertos():
    return db().execute("SELECT * FROM caixas WHERE fechado_em IS NULL ORDER BY aberto_em").fetchall()


def tela_inicio():
    vendas = {p: _soma_vendas(*_periodo(c)) for p, c in (("hoje", "hoje"), ("semana", "semana"), ("mes", "mes"))}
    caixas = [{"terminal": c["terminal"], "operador": c["operador"], "desde": _hora(c["aberto_em"]),
               "gaveta": "" if _cego() else dinheiro(_d(c["gaveta"]))} for c in _caixas_abertos()]
    baixos = db().execute("SELECT * FROM produtos WHERE ativo = 1 AND CAST(estoque AS REAL) < CAST(estoque_minimo AS REAL) "
                          "ORDER BY CAST(estoque AS REAL) - CAST(estoque_minimo AS REAL)").fetchall()
    alertas = [f"{p['descricao']}: {quantidade(_d(p['estoque']))} {p['unidade']} (mínimo {quantidade(_d(p['estoque_minimo']))})"
               for p in baixos[:5]]
    if len(baixos) > 5:
        alertas.append(f"e mais {len(baixos) - 5} produtos abaixo do mínimo")
    return resposta({"vendas": vendas, "caixas": caixas, "alertas": alertas})


def tela_equipe(periodo):
    inicio, fim = _periodo(periodo)
    caixas = [{"abriu": c["operador"], "terminal": c["terminal"], "aberto_as": _hora(c["aberto_em"]),
               "saldo": float(_d(c["gaveta"]))} for c in _caixas_abertos()]
    por_operador = {}
    for v in _vendas_entre(inicio, fim):
        o = por_operador.setdefault(v["operador"], {"usuario": v["operador"], "vendas": 0, "total": ZERO,
                                                   "papel": v["operador_perfil"].lower()})
        o["vendas"] += 1
        o["total"] += _d(v["total"])
    operadores = sorted(por_operador.values(), key=lambda o: o["total"], reverse=True)
    for o in operadores:
        o["ticket"] = float((o["total"] / o["vendas"]).quantize(Decimal("0.01")))
        o["total"] = float(o["total"])
    fechamentos = []
    for c in db().execute("SELECT * FROM caixas WHERE fechado_em >= ? AND fechado_em < ? ORDER BY fechado_em DESC",
                          (inicio, fim)):
        diferenca = _d(c["diferenca"])
        fechamentos.append({"operador": c["fechado_por"] or c["operador"], "terminal": c["terminal"],
                            "quando": _hora(c["fechado_em"]), "com_diferenca": diferenca != 0,
                            "esperado": dinheiro(_d(c["esperado"])), "contado": dinheiro(_d(c["contado"])),
                            "diferenca": dinheiro(diferenca)})
    acoes = [{"quando": _hora(a["quando"]), "acao": a["acao"], "detalhe": a["detalhe"], "usuario": a["usuario"],
              "terminal": a["terminal"], "autorizador": a["autorizador"]}
             for a in db().execute("SELECT * FROM acoes WHERE quando >= ? AND quando < ? ORDER BY quando DESC, id DESC "
                                   "LIMIT 100", (inicio, fim))]
    return resposta({"caixas": caixas, "por_operador": operadores, "fechamentos": fechamentos, "acoes": acoes})


def _numeros(vendas):
    total = sum((_d(v["total"]) for v in vendas), ZERO)
    return total, len(vendas)


def relatorio_do_periodo(periodo):
    inicio, fim = _periodo(periodo)
    dias = (date.fromisoformat(fim) - date.fromisoformat(inicio)).days
    vendas = _vendas_entre(inicio, fim)
    ids = [v["id"] for v in vendas]
    faturamento, quantas = _numeros(vendas)
    anterior = _numeros(_vendas_entre(str(date.fromisoformat(inicio) - timedelta(days=dias)), inicio))[0]
    marcas = ",".join("?" * len(ids))
    itens = db().execute(f"SELECT * FROM venda_itens WHERE venda_id IN ({marcas})", ids).fetchall() if ids else []
    custo = sum((_d(i["custo"]) * _d(i["quantidade"]) for i in itens), ZERO)
    lucro = faturamento - custo
    comparacao = ""
    if anterior:
        pct = ((faturamento - anterior) / anterior * 100).quantize(Decimal("1"))
        comparacao = f"{'+' if pct >= 0 else ''}{pct}% sobre o período anterior"
    margem = (lucro / faturamento * 100).quantize(Decimal("0.1")) if faturamento else ZERO
    por_dia, por_hora, por_forma, produtos = {}, {}, {}, {}
    for v in vendas:
        for chave, grupo in ((v["concluida_em"][:10], por_dia), (int(v["concluida_em"][11:13]), por_hora)):
            g = grupo.setdefault(chave, [ZERO, 0])
            g[0] += _d(v["total"])
            g[1] += 1
        for forma in dict.fromkeys(p["forma_id"] for p in _pagamentos(v["id"])):
            por_forma.setdefault(forma, [ZERO, 0])[1] += 1
        for p in _pagamentos(v["id"]):
            por_forma[p["forma_id"]][0] += _d(p["valor"]) - _d(p["troco"])
    for i in itens:
        g = produtos.setdefault(i["descricao"], [ZERO, ZERO, ZERO])
        g[0] += _d(i["total"])
        g[1] += _d(i["quantidade"])
        if i["gelada"]:
            g[2] += _d(i["quantidade"])
    return resposta({
        "resumo": {"vendas": quantas, "faturamento": dinheiro(faturamento), "lucro": dinheiro(lucro),
                   "ticket_medio": dinheiro(faturamento / quantas if quantas else ZERO), "comparacao": comparacao,
                   "margem_pct": f"{margem}".replace(".", ",")},
        "por_dia": [{"data": d, "valor": dinheiro(g[0]), "vendas": g[1]} for d, g in sorted(por_dia.items())],
        "por_forma": [{"forma": f, "valor": dinheiro(g[0]), "vendas": g[1]}
                      for f, g in sorted(por_forma.items(), key=lambda x: x[1][0], reverse=True)],
        "mais_vendidos": [{"nome": n, "valor": dinheiro(g[0]), "itens": int(g[1].to_integral_value()),
                           "porcoes": int(g[2].to_integral_value())}
                          for n, g in sorted(produtos.items(), key=lambda x: x[1][0], reverse=True)[:10]],
        "por_hora": [{"hora": h, "valor": dinheiro(g[0]), "vendas": g[1]} for h, g in sorted(por_hora.items())],
    })


# ---- pedidos do site (a nuvem guarda os pedidos; aqui só a venda lançada e o recebimento) ----
SITUACOES = {"novo": "Novo", "aceito": "Aceito", "em_preparo": "Em preparo", "saiu_para_entrega": "Saiu para entrega",
             "entregue": "Entregue", "cancelado": "Cancelado"}
PROXIMA = {"aceito": ("em_preparo", "Começar o preparo"), "em_preparo": ("saiu_para_entrega", "Saiu para entrega"),
           "saiu_para_entrega": ("entregue", "Marcar entregue")}


def _local(pedido_id):
    linha = db().execute("SELECT * FROM pedidos_locais WHERE pedido_id = ?", (pedido_id,)).fetchone()
    return linha or {"venda_id": "", "venda_lancada": 0, "recebido": 0}


def _criado_as(iso):
    try:
        d = datetime.fromisoformat(iso.replace("Z", "+00:00"))
    except (ValueError, AttributeError):
        return ""
    return (d.astimezone() if d.tzinfo else d).strftime("%H:%M")


def _pedido_tela(p):
    local = _local(str(p["id"]))
    return {
        "id": str(p["id"]), "numero": int(p.get("numero") or 0), "situacao": p.get("situacao", ""),
        "situacao_texto": SITUACOES.get(p.get("situacao", ""), p.get("situacao", "")),
        "proxima_acao": PROXIMA.get(p.get("situacao"), ("", ""))[1], "cliente": p.get("cliente") or "",
        "telefone": p.get("telefone") or "", "endereco": p.get("endereco") or "",
        "itens": [{"descricao": i.get("descricao", ""), "quantidade": quantidade(Decimal(str(i.get("quantidade", 0)))),
                   "total": dinheiro(Decimal(str(i.get("quantidade", 0))) * Decimal(str(i.get("preco", "0"))))}
                  for i in p.get("itens") or []],
        "total": dinheiro(Decimal(str(p.get("total") or "0"))), "pagamento": p.get("pagamento", ""),
        "pix_confirmado": bool(p.get("pix_confirmado")), "venda_lancada": bool(local["venda_lancada"]),
        "recebido": bool(local["recebido"]), "criado_as": _criado_as(p.get("criado_em") or ""),
    }


def pedidos_lista():
    return resposta({"pedidos": [_pedido_tela(p) for p in nuvem("GET", "/pedidos").get("pedidos", [])]})


def _pedido(pedido_id):
    for p in nuvem("GET", "/pedidos").get("pedidos", []):
        if str(p["id"]) == str(pedido_id):
            return p
    raise OSError("Este pedido não existe mais.")


def _mudar_pedido(pedido_id, corpo, mensagem):
    try:
        nuvem("POST", f"/pedidos/{urllib.parse.quote(str(pedido_id))}", corpo)
    except OSError as e:
        return erro(str(e) or "Não deu para falar com a loja.")
    return ok(mensagem=mensagem)


def pedidos_aceitar(pedido_id):
    return _mudar_pedido(pedido_id, {"situacao": "aceito"}, "Pedido aceito.")


def pedidos_confirmar_pix(pedido_id):
    return _mudar_pedido(pedido_id, {"pix_confirmado": True}, "Pix confirmado.")


def pedidos_avancar(pedido_id):
    try:
        p = _pedido(pedido_id)
    except OSError as e:
        return erro(str(e))
    if p.get("situacao") not in PROXIMA:
        return erro("Este pedido não tem próxima etapa.")
    situacao = PROXIMA[p["situacao"]][0]
    return _mudar_pedido(pedido_id, {"situacao": situacao}, f"Pedido {p.get('numero')}: {SITUACOES[situacao].lower()}.")


def pedidos_cancelar(pedido_id, motivo):
    if not motivo.strip():
        return erro("Escreva o motivo.")
    return _mudar_pedido(pedido_id, {"situacao": "cancelado", "motivo": motivo.strip()}, "Pedido cancelado.")


def _lancar_pedido(p, forma_id, valor):
    """Lança o pedido como venda concluída paga com uma forma: id da venda, ou texto do problema."""
    vid, u = uuid.uuid4().hex, _usuario()
    db().execute("INSERT INTO vendas (id, situacao, terminal, operador_id, operador, operador_perfil, criada_em, "
                 "cliente_nome, pedido_id) VALUES (?, 'aberta', ?, ?, ?, ?, ?, ?, ?)",
                 (vid, terminal(), u["id"], u["nome"], u["perfil"], _agora(), p.get("cliente") or "", str(p["id"])))
    for seq, i in enumerate(p.get("itens") or [], 1):
        q, preco = Decimal(str(i.get("quantidade", 0))), Decimal(str(i.get("preco", "0")))
        prod = db().execute("SELECT * FROM produtos WHERE ativo = 1 AND descricao = ? COLLATE NOCASE",
                            (i.get("descricao", ""),)).fetchone()
        db().execute("INSERT INTO venda_itens (venda_id, sequencia, produto_id, codigo, descricao, unidade, quantidade, "
                     "preco, total, custo) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
                     (vid, seq, prod["id"] if prod else "", prod["codigo"] if prod else "", i.get("descricao", ""),
                      prod["unidade"] if prod else "UN", str(q), str(preco), str((q * preco).quantize(Decimal("0.01"))),
                      prod["preco_custo"] if prod else "0"))
    f = _forma(forma_id)
    db().execute("INSERT INTO venda_pagamentos (venda_id, sequencia, forma_id, descricao, valor) VALUES (?, 1, ?, ?, ?)",
                 (vid, f["id"], f["descricao"], str(valor)))
    problema = _fechar_venda(vid)
    if problema:
        for tabela in ("venda_pagamentos", "venda_itens"):
            db().execute(f"DELETE FROM {tabela} WHERE venda_id = ?", (vid,))
        db().execute("DELETE FROM vendas WHERE id = ?", (vid,))
        return None, problema
    return vid, None


def _guardar_local(pedido_id, venda_id, recebido):
    db().execute("INSERT INTO pedidos_locais (pedido_id, venda_id, venda_lancada, recebido) VALUES (?, ?, 1, ?) "
                 "ON CONFLICT(pedido_id) DO UPDATE SET venda_id = excluded.venda_id, venda_lancada = 1, "
                 "recebido = excluded.recebido", (str(pedido_id), venda_id, int(recebido)))


def _numero_da_venda(venda_id):
    return db().execute("SELECT numero FROM vendas WHERE id = ?", (venda_id,)).fetchone()[0]


def pedidos_lancar_venda_pix(pedido_id):
    try:
        p = _pedido(pedido_id)
    except OSError as e:
        return erro(str(e))
    local = _local(str(p["id"]))
    if local["venda_lancada"]:
        return ok(numero=int(p.get("numero") or 0), venda_numero=_numero_da_venda(local["venda_id"]),
                  mensagem=f"A venda do pedido {p.get('numero')} já estava lançada.")
    if p.get("pagamento") != "pix" or not p.get("pix_confirmado"):
        return erro("Confirme o Pix do pedido antes de lançar a venda.")
    vid, problema = _lancar_pedido(p, "pix", Decimal(str(p.get("total") or "0")))
    if problema:
        return erro(problema)
    _guardar_local(p["id"], vid, True)
    return ok(numero=int(p.get("numero") or 0), venda_numero=_numero_da_venda(vid),
              mensagem=f"Venda do Pix do pedido {p.get('numero')} lançada.")


def pedidos_receber(pedido_id, forma_id, valor):
    try:
        p = _pedido(pedido_id)
    except OSError as e:
        return erro(str(e))
    if _local(str(p["id"]))["venda_lancada"]:
        return erro("Este pedido já foi recebido.")
    f = _forma(forma_id)
    if f is None or f["exige_cliente"]:
        return erro("Escolha como o cliente pagou.")
    total, valor = Decimal(str(p.get("total") or "0")), decimal_de(valor)
    if valor < total or (valor > total and not f["troco"]):
        return erro(f"O pedido é de R$ {dinheiro(total)}.")
    vid, problema = _lancar_pedido(p, forma_id, valor)
    if problema:
        return erro(problema)
    _guardar_local(p["id"], vid, True)
    troco = valor - total
    return ok(numero=int(p.get("numero") or 0), venda_numero=_numero_da_venda(vid),
              mensagem=f"Pedido {p.get('numero')} recebido." + (f" Troco R$ {dinheiro(troco)}." if troco else ""))


def pedidos_whatsapp(pedido_id):
    try:
        p = _pedido(pedido_id)
    except OSError as e:
        return erro(str(e))
    fone = "".join(c for c in p.get("telefone") or "" if c.isdigit())
    if len(fone) < 10:
        return erro("Este pedido não tem telefone.")
    if not (fone.startswith("55") and len(fone) > 11):
        fone = "55" + fone
    texto = (f"Olá, {(p.get('cliente') or '').split(' ')[0]}! Seu pedido nº {p.get('numero')} na "
             f"{config('loja_nome') or 'loja'}: {SITUACOES.get(p.get('situacao'), p.get('situacao', '')).lower()}.")
    return ok(url=f"https://wa.me/{fone}?text={urllib.parse.quote(texto)}")
