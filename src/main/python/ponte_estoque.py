"""Produtos e estoque: busca, cadastro, ficha, foto, preço, ajuste, contagem, entrada de
mercadoria e lista de compras (chamados por Estoque, Bipar, Cadastro, Ficha, Contagem, Entrada
e Lista de compras)."""
import json
import math
import os
import uuid
from decimal import Decimal

from ponte_base import (ESQUEMAS, db, decimal_de, dinheiro, erro, ok, quantidade, registrar_acao,
                        registrar_mudanca, resposta)

ESQUEMAS.append("""
-- Contagem em andamento: o que já foi contado de cada produto (texto decimal com ponto).
CREATE TABLE IF NOT EXISTS contagem (produto_id TEXT PRIMARY KEY, contado TEXT NOT NULL);
-- Rascunho da entrada de mercadoria: quantidade e custo (vazio = manter o custo) por produto.
CREATE TABLE IF NOT EXISTS entrada (
    produto_id TEXT PRIMARY KEY, quantidade TEXT NOT NULL, custo TEXT NOT NULL DEFAULT '');
""")

DIAS_DA_LISTA = 28


def _produto(produto_id):
    return db().execute("SELECT * FROM produtos WHERE id = ? AND ativo = 1", (produto_id,)).fetchone()


def _abaixo_minimo(p):
    return Decimal(p["estoque"]) < Decimal(p["estoque_minimo"])


def _campos(p):
    custo = Decimal(p["preco_custo"])
    return {
        "id": p["id"], "descricao": p["descricao"], "codigo": p["codigo"],
        "codigo_barras": p["codigo_barras"], "unidade": p["unidade"],
        "estoque": quantidade(Decimal(p["estoque"])), "minimo": quantidade(Decimal(p["estoque_minimo"])),
        "preco_venda": dinheiro(Decimal(p["preco_venda"])),
        "preco_custo": dinheiro(custo) if custo > 0 else "",
        "abaixo_minimo": _abaixo_minimo(p), "foto": p["foto"],
    }


def _mudou(produto_id):
    registrar_mudanca("produtos", produto_id, dict(_produto(produto_id)))


def _procurar(busca):
    termo = f"%{busca.strip()}%"
    return db().execute(
        "SELECT * FROM produtos WHERE ativo = 1 AND (descricao LIKE ? OR codigo LIKE ? OR codigo_barras LIKE ?) "
        "ORDER BY descricao COLLATE NOCASE", (termo, termo, termo)).fetchall()


def estoque_lista(busca):
    return resposta({"produtos": [_campos(p) for p in _procurar(busca)]})


def identificar_produto(termo):
    termo = termo.strip()
    for coluna in ("codigo_barras", "codigo"):
        p = db().execute(f"SELECT * FROM produtos WHERE ativo = 1 AND {coluna} = ? AND {coluna} <> ''",
                         (termo,)).fetchone()
        if p:
            return ok(produto=_campos(p))
    achados = db().execute("SELECT * FROM produtos WHERE ativo = 1 AND descricao LIKE ?",
                           (f"%{termo}%",)).fetchall()
    if len(achados) == 1:
        return ok(produto=_campos(achados[0]))
    if achados:
        return erro(f"{len(achados)} produtos com \u201c{termo}\u201d no nome. Use o código.")
    return erro(f"Código {termo} não cadastrado")


def ficha_produto(produto_id):
    p = _produto(produto_id)
    if p is None:
        return erro("Este produto não existe mais.")
    return ok(produto=_campos(p))


def produto_criar(dados_json):
    dados = json.loads(dados_json)
    descricao = dados.get("descricao", "").strip()
    if not descricao:
        return erro("Informe o nome do produto.")
    barras = dados.get("codigo_barras", "").strip()
    if barras and db().execute("SELECT 1 FROM produtos WHERE codigo_barras = ? AND ativo = 1",
                               (barras,)).fetchone():
        return erro("Já existe um produto com este código de barras.")
    preco = decimal_de(dados.get("preco_venda", ""))
    if preco <= 0:
        return erro("Informe o preço de venda.")
    codigo = db().execute("SELECT COALESCE(MAX(CAST(codigo AS INTEGER)), 0) + 1 FROM produtos").fetchone()[0]
    produto_id = uuid.uuid4().hex
    db().execute(
        "INSERT INTO produtos (id, descricao, codigo, codigo_barras, unidade, preco_venda, estoque, estoque_minimo) "
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
        (produto_id, descricao, str(codigo), barras, (dados.get("unidade") or "UN").strip().upper(), str(preco),
         str(decimal_de(dados.get("estoque", ""))), str(decimal_de(dados.get("estoque_minimo", "")))))
    _mudou(produto_id)
    registrar_acao("Cadastrou produto", descricao)
    return ok(id=produto_id)


def produto_foto_gravar(produto_id, caminho, fonte):
    p = _produto(produto_id)
    if p is None:
        return erro("Este produto não existe mais.")
    if not os.path.isfile(caminho):
        return erro("A foto não foi gravada no aparelho.")
    db().execute("UPDATE produtos SET foto = ? WHERE id = ?", (caminho, produto_id))
    _mudou(produto_id)
    registrar_acao("Trocou a foto", f"{p['descricao']} ({fonte})")
    return ok()


def produto_foto_remover(produto_id):
    p = _produto(produto_id)
    if p is None:
        return erro("Este produto não existe mais.")
    if p["foto"] and os.path.isfile(p["foto"]):
        os.remove(p["foto"])
    db().execute("UPDATE produtos SET foto = '' WHERE id = ?", (produto_id,))
    _mudou(produto_id)
    registrar_acao("Removeu a foto", p["descricao"])
    return ok()


def produto_preco(produto_id, valor):
    p = _produto(produto_id)
    if p is None:
        return erro("Este produto não existe mais.")
    preco = decimal_de(valor)
    if preco <= 0:
        return erro("O preço precisa ser maior que zero.")
    db().execute("UPDATE produtos SET preco_venda = ? WHERE id = ?", (str(preco), produto_id))
    _mudou(produto_id)
    registrar_acao("Mudou o preço", f"{p['descricao']}: R$ {dinheiro(Decimal(p['preco_venda']))} → R$ {dinheiro(preco)}")
    return ok()


def produto_ajustar_estoque(produto_id, quantidade_nova, motivo):
    p = _produto(produto_id)
    if p is None:
        return erro("Este produto não existe mais.")
    nova = decimal_de(quantidade_nova)
    db().execute("UPDATE produtos SET estoque = ? WHERE id = ?", (str(nova), produto_id))
    _mudou(produto_id)
    detalhe = f"{p['descricao']}: {quantidade(Decimal(p['estoque']))} → {quantidade(nova)}"
    registrar_acao("Ajustou o estoque", detalhe + (f" ({motivo.strip()})" if motivo.strip() else ""))
    return ok()


# ---- contagem ----
def contagem_estado(busca):
    contados = dict(db().execute("SELECT produto_id, contado FROM contagem").fetchall())
    produtos = [{
        "id": p["id"], "descricao": p["descricao"], "unidade": p["unidade"], "codigo": p["codigo"],
        "contado": quantidade(Decimal(contados[p["id"]])) if p["id"] in contados else "",
    } for p in _procurar(busca)]
    total = db().execute("SELECT COUNT(*) FROM produtos WHERE ativo = 1").fetchone()[0]
    return resposta({"produtos": produtos, "contados": len(contados), "total": total})


def contagem_marcar(produto_id, valor):
    if _produto(produto_id) is None:
        return erro("Este produto não existe mais.")
    if valor.strip() == "":
        db().execute("DELETE FROM contagem WHERE produto_id = ?", (produto_id,))
    else:
        db().execute("INSERT INTO contagem (produto_id, contado) VALUES (?, ?) "
                     "ON CONFLICT(produto_id) DO UPDATE SET contado = excluded.contado",
                     (produto_id, str(decimal_de(valor))))
    return ok()


def contagem_zerar_tudo():
    db().execute("DELETE FROM contagem")
    return ok()


def contagem_descartar():
    return contagem_zerar_tudo()


def _linhas_da_contagem():
    return db().execute("SELECT p.*, c.contado FROM contagem c JOIN produtos p ON p.id = c.produto_id "
                        "ORDER BY p.descricao COLLATE NOCASE").fetchall()


def contagem_diferencas():
    linhas = []
    for p in _linhas_da_contagem():
        sistema, contado = Decimal(p["estoque"]), Decimal(p["contado"])
        diferenca = contado - sistema
        linhas.append({
            "id": p["id"], "descricao": p["descricao"], "unidade": p["unidade"].lower(),
            "sistema": quantidade(sistema), "contado": quantidade(contado), "diferente": diferenca != 0,
            "diferenca": ("+" if diferenca > 0 else "-") + quantidade(abs(diferenca)) if diferenca else "",
        })
    return resposta({"linhas": linhas, "diferentes": sum(1 for l in linhas if l["diferente"])})


def contagem_confirmar():
    linhas = _linhas_da_contagem()
    if not linhas:
        return erro("Nenhum produto foi contado.")
    ajustados = 0
    for p in linhas:
        if Decimal(p["contado"]) != Decimal(p["estoque"]):
            db().execute("UPDATE produtos SET estoque = ? WHERE id = ?", (p["contado"], p["id"]))
            _mudou(p["id"])
            registrar_acao("Ajustou pela contagem", f"{p['descricao']}: {quantidade(Decimal(p['estoque']))} → "
                           f"{quantidade(Decimal(p['contado']))}")
            ajustados += 1
    db().execute("DELETE FROM contagem")
    return ok(ajustados=ajustados, iguais=len(linhas) - ajustados)


# ---- entrada de mercadoria ----
def entrada_estado():
    itens = [{
        "id": p["id"], "descricao": p["descricao"], "unidade": p["unidade"],
        "quantidade": quantidade(Decimal(p["quantidade"])),
        "custo": dinheiro(Decimal(p["custo"])) if p["custo"] else "",
    } for p in db().execute("SELECT p.id, p.descricao, p.unidade, e.quantidade, e.custo FROM entrada e "
                            "JOIN produtos p ON p.id = e.produto_id ORDER BY p.descricao COLLATE NOCASE")]
    return resposta({"itens": itens})


def entrada_marcar(produto_id, valor, custo):
    if _produto(produto_id) is None:
        return erro("Este produto não existe mais.")
    if valor.strip() == "":
        db().execute("DELETE FROM entrada WHERE produto_id = ?", (produto_id,))
        return ok()
    qtd = decimal_de(valor)
    if qtd <= 0:
        return erro("Informe quantas unidades chegaram.")
    custo = decimal_de(custo)
    db().execute("INSERT INTO entrada (produto_id, quantidade, custo) VALUES (?, ?, ?) "
                 "ON CONFLICT(produto_id) DO UPDATE SET quantidade = excluded.quantidade, custo = excluded.custo",
                 (produto_id, str(qtd), str(custo) if custo > 0 else ""))
    return ok()


def entrada_confirmar():
    itens = db().execute("SELECT e.*, p.estoque, p.descricao FROM entrada e "
                         "JOIN produtos p ON p.id = e.produto_id").fetchall()
    if not itens:
        return erro("A entrada está vazia.")
    for i in itens:
        novo = Decimal(i["estoque"]) + Decimal(i["quantidade"])
        db().execute("UPDATE produtos SET estoque = ?, preco_custo = CASE WHEN ? = '' THEN preco_custo ELSE ? END "
                     "WHERE id = ?", (str(novo), i["custo"], i["custo"], i["produto_id"]))
        _mudou(i["produto_id"])
        registrar_acao("Entrada de mercadoria", f"{i['descricao']}: +{quantidade(Decimal(i['quantidade']))}")
    db().execute("DELETE FROM entrada")
    return ok(lancados=len(itens))


# ---- lista de compras ----
def _vendido_no_periodo():
    """produto_id -> quantidade vendida (concluída, não cancelada) nos últimos 28 dias."""
    return {linha[0]: Decimal(str(linha[1])) for linha in db().execute(
        "SELECT i.produto_id, SUM(CAST(i.quantidade AS REAL)) FROM venda_itens i JOIN vendas v ON v.id = i.venda_id "
        "WHERE v.situacao = 'concluida' AND v.concluida_em >= datetime('now', 'localtime', ?) "
        "GROUP BY i.produto_id", (f"-{DIAS_DA_LISTA} days",))}


def _compras():
    vendido = _vendido_no_periodo()
    compras = []
    for p in db().execute("SELECT * FROM produtos WHERE ativo = 1 ORDER BY fornecedor, descricao COLLATE NOCASE"):
        estoque, minimo = Decimal(p["estoque"]), Decimal(p["estoque_minimo"])
        por_dia = (vendido.get(p["id"], Decimal(0)) / DIAS_DA_LISTA).quantize(Decimal("0.001"))
        alvo = minimo + por_dia * 7
        if estoque >= alvo:
            continue
        falta = Decimal(math.ceil(alvo - estoque))
        custo = Decimal(p["preco_custo"])
        compras.append({
            "fornecedor": p["fornecedor"], "descricao": p["descricao"], "unidade": p["unidade"],
            "estoque": quantidade(estoque), "minimo": quantidade(minimo), "venda_dia": quantidade(por_dia),
            "dias_restantes": int(max(estoque, 0) / por_dia) if por_dia > 0 else -1,
            "quantidade": quantidade(falta), "custo_estimado": dinheiro(custo * falta), "_custo": custo * falta,
        })
    return compras


def lista_compras():
    itens = _compras()
    total = sum((i.pop("_custo") for i in itens), Decimal(0))
    return resposta({"itens": itens, "total_estimado": dinheiro(total)})


def lista_compras_texto():
    linhas = ["Pedido de compra"]
    fornecedor = None
    for i in _compras():
        if i["fornecedor"] != fornecedor:
            fornecedor = i["fornecedor"]
            linhas += ["", fornecedor or "Sem fornecedor definido"]
        linhas.append(f"- {i['descricao']}: {i['quantidade']} {i['unidade']}")
    return resposta({"texto": "\n".join(linhas)})
