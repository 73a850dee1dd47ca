#!/usr/bin/env python3
"""Stand-in for the store's cloud: the server behind "Endereço da nuvem" on the connect screen and
behind the desktop Gestão's QR invite. These machines have no such server; this one does its work in
the plainest form, in memory: accounts and keys, the store's users, devices and invites, sync of
changes, the subscription (15-day trial on the Intermediário plan; plan requests stay unpaid), each
plan's features, store settings, site orders and a device's remote wipe.

    python3 stubs/nuvem.py --porta N        (127.0.0.1; N = 0 picks a free port; prints "porta N")

JSON in and out; a refusal is {"erro": text} with a 4xx status. "device token" = Authorization: Bearer
<token> that /contas or /conectar gave the phone.
  POST /contas      {loja, documento, email, telefone, nome, login, senha (hash), aparelho, modelo,
                     usuarios?}                      -> {chave, token, terminal}  new account + trial
  POST /conectar    {token (invite), terminal, aparelho, modelo}  -> {token, chave, terminal}
  GET  /assinatura  (device)  -> {plano, codigo, em_teste, liberado, modo, mensagem, mensagem_fim,
                                  valido_ate, recursos:{nfce|lista_compras|relatorios_completos|
                                  pedidos_site: {liberado, mensagem}}}
  GET  /planos      (device)  -> {planos:[{plano, nome, preco "59.90", destaques}], assinatura}
  POST /assinatura/pedidos (device) {plano, forma: pix|boleto|cartao} -> {id, plano, valor, instrucoes}
  GET  /usuarios    (device)  -> {usuarios:[{id, nome, login, email, perfil, senha (hash), ativo}]}
  GET  /loja        (device)  -> {nome, cnpj, cidade, uf, endereco, pix_chave, telefone, email,
                                  versao_gestao}
  POST /sincronizar (device) {desde: seq, mudancas:[{id, tabela, chave, dados}]}
                              -> {recebidas, seq, mudancas:[{seq, tabela, chave, dados}] of the others}
  POST /site/pedidos (the store's site, no token) {chave, cliente, telefone, endereco,
                     pagamento: pix|na_entrega, itens:[{descricao, quantidade, preco "12.50"}]} -> {id, numero}
  GET  /pedidos     (device)  -> {pedidos:[{id, numero, situacao, cliente, telefone, endereco, pagamento,
                                  itens, total "12.50", pix_confirmado, motivo, criado_em}]}
  POST /pedidos/<id> (device) {situacao?, motivo?, pix_confirmado?} -> {pedido}
A wiped device gets 410 {erro, apagado: true} on every call with its token.
Only tests and runs call these (as the desktop, the billing office or the store owner would):
  POST /teste/convite {chave} -> {convite (the QR text), token, url}   single use, 24 h
  POST /teste/usuario {chave, login, nome, perfil, senha, email?} -> {id}
  POST /teste/loja    {chave, campos…}          POST /teste/mudanca {chave, tabela, chave_linha, dados}
  GET  /teste/mudancas?chave=K -> {mudancas}    POST /teste/pagar {chave, pedido | plano}
  POST /teste/expirar {chave}  (ends the trial now)    POST /teste/apagar {chave, aparelho, mensagem?}
"""
import argparse
import hashlib
import json
import math
import re
import secrets
import threading
from datetime import datetime, timedelta, timezone
from decimal import Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

RECURSOS = {"nfce": "A NFC-e", "lista_compras": "A lista de compras",
            "relatorios_completos": "Os relatórios completos", "pedidos_site": "Os pedidos do site"}
PLANOS = {
    "basico": {"nome": "Básico", "preco": "29.90", "app": False, "recursos": set(),
               "destaques": "Só o Gestão no computador"},
    "intermediario": {"nome": "Intermediário", "preco": "59.90", "app": True,
                      "recursos": {"nfce", "lista_compras", "relatorios_completos"},
                      "destaques": "App no celular, NFC-e, relatórios completos\nLista de compras"},
    "master": {"nome": "Master", "preco": "99.90", "app": True, "recursos": set(RECURSOS),
               "destaques": "Tudo do Intermediário\nPedidos do site com Pix"},
}
SITUACOES = ("novo", "aceito", "em_preparo", "saiu_para_entrega", "entregue", "cancelado")
contas, tokens, convites = {}, {}, {}
trava = threading.Lock()


class Recusa(Exception):
    def __init__(self, status, texto, **extra):
        super().__init__(texto)
        self.status, self.corpo = status, {"erro": texto, **extra}


def agora():
    return datetime.now(timezone.utc)


def data(d):
    return d.astimezone().strftime("%d/%m/%Y")


def hash_senha(texto, voltas=100_000):
    sal = secrets.token_hex(16)
    h = hashlib.pbkdf2_hmac("sha256", texto.encode("utf-8"), bytes.fromhex(sal), voltas).hex()
    return f"pbkdf2_sha256${voltas}${sal}${h}"


def conta_da_chave(corpo):
    conta = contas.get(str(corpo.get("chave", "")))
    if conta is None:
        raise Recusa(404, "Conta não encontrada.")
    return conta


def assinatura(c):
    """Situação da assinatura da conta: plano pago em dia, teste grátis, ou vencida."""
    if c["pago_ate"]:
        p, em_teste, ate = PLANOS[c["plano"]], False, c["pago_ate"]
        liberado = agora() < ate and p["app"]
        fim = f"A assinatura do plano {p['nome']} venceu. Pague para continuar"
        if agora() >= ate:
            mensagem = f"A assinatura do plano {p['nome']} venceu em {data(ate)}. Pague para continuar"
        elif not p["app"]:
            mensagem = f"O plano {p['nome']} não inclui o app do celular. Escolha o Intermediário ou o Master"
        else:
            mensagem = f"Plano {p['nome']} pago até {data(ate)}"
    else:
        p, em_teste, ate = PLANOS["intermediario"], True, c["teste_ate"]
        liberado = agora() < ate
        fim = "O teste grátis terminou. Escolha o plano para continuar"
        dias = math.ceil((ate - agora()).total_seconds() / 86400)
        mensagem = (f"Teste grátis do plano Intermediário: {dias} dia(s) restante(s)" if liberado else
                    f"O teste grátis terminou em {data(ate)}. Escolha o plano para continuar")
    recursos = {}
    for r, nome in RECURSOS.items():
        tem = liberado and r in p["recursos"]
        outro = "Master" if r == "pedidos_site" else "Intermediário"
        recursos[r] = {"liberado": tem, "mensagem": "" if tem else
                       f"{nome} faz parte do plano {outro}. Veja em Mais › Minha assinatura."}
    return {"plano": p["nome"], "codigo": c["plano"], "em_teste": em_teste, "liberado": liberado, "modo": "",
            "mensagem": mensagem, "mensagem_fim": fim, "valido_ate": ate.isoformat(), "recursos": recursos}


def novo_aparelho(conta, corpo, terminal=""):
    aparelho = str(corpo.get("aparelho", "")) or secrets.token_hex(8)
    antigo = conta["aparelhos"].get(aparelho)
    if antigo:
        tokens.pop(antigo["token"], None)
    terminal = terminal or (antigo or {}).get("terminal") or f"Celular {len(conta['aparelhos']) + 1}"
    token = "ap-" + secrets.token_urlsafe(24)
    conta["aparelhos"][aparelho] = {"token": token, "modelo": str(corpo.get("modelo", "")),
                                    "terminal": terminal, "apagar": None}
    tokens[token] = (conta["chave"], aparelho)
    return {"token": token, "chave": conta["chave"], "terminal": terminal}


def criar_conta(corpo):
    documento = re.sub(r"\D", "", str(corpo.get("documento", "")))
    aparelho = str(corpo.get("aparelho", ""))
    email = str(corpo.get("email", ""))
    if not str(corpo.get("loja", "")).strip() or len(documento) not in (11, 14) or "@" not in email:
        raise Recusa(400, "Confira o nome da loja, o CPF/CNPJ e o e-mail.")
    usuarios = list(corpo.get("usuarios") or [])
    if corpo.get("login"):
        usuarios.append({"id": secrets.token_hex(8), "nome": corpo.get("nome") or corpo["login"],
                         "login": corpo["login"], "email": corpo["email"], "perfil": "DONO",
                         "senha": corpo.get("senha", ""), "ativo": True})
    if not usuarios:
        raise Recusa(400, "Falta quem administra a loja (usuário e senha).")
    # Um teste por CPF/CNPJ e por aparelho.
    for c in contas.values():
        if c["documento"] == documento:
            raise Recusa(409, "Este CPF/CNPJ já tem conta. Peça o convite no Gestão da loja.")
        if aparelho and aparelho in c["teste_aparelhos"]:
            raise Recusa(409, "Este celular já usou o teste grátis.")
    chave = "-".join(secrets.token_hex(2).upper() for _ in range(4))
    contas[chave] = {
        "chave": chave, "documento": documento, "plano": "intermediario", "pago_ate": None,
        "teste_ate": agora() + timedelta(days=15), "teste_aparelhos": {aparelho},
        "loja": {"nome": corpo["loja"].strip(), "cnpj": documento, "cidade": "", "uf": "", "endereco": "",
                 "pix_chave": "", "telefone": str(corpo.get("telefone", "")), "email": corpo["email"],
                 "versao_gestao": ""},
        "usuarios": usuarios, "aparelhos": {}, "mudancas": [], "recebidas": set(), "pedidos": [],
        "pedidos_plano": [],
    }
    return novo_aparelho(contas[chave], corpo)


def conectar(corpo):
    convite = convites.get(str(corpo.get("token", "")).strip())
    if convite is None or convite["usado"] or agora() > convite["expira"]:
        raise Recusa(400, "Convite vencido, já usado ou inexistente. Gere outro no Gestão.")
    convite["usado"] = True
    return novo_aparelho(contas[convite["chave"]], corpo, str(corpo.get("terminal", "")).strip())


def novo_pedido_site(corpo):
    conta = conta_da_chave(corpo)
    if not assinatura(conta)["recursos"]["pedidos_site"]["liberado"]:
        raise Recusa(403, "O plano da loja não inclui os pedidos do site.")
    itens, total = [], Decimal(0)
    try:
        for i in corpo.get("itens") or []:
            q, preco = Decimal(str(i["quantidade"])), Decimal(str(i["preco"]))
            if q <= 0 or preco < 0:
                raise ValueError
            itens.append({"descricao": str(i["descricao"]), "quantidade": i["quantidade"], "preco": f"{preco:.2f}"})
            total += q * preco
    except (KeyError, TypeError, ValueError, InvalidOperation):
        raise Recusa(400, "Itens do pedido inválidos.")
    if not itens or corpo.get("pagamento") not in ("pix", "na_entrega"):
        raise Recusa(400, "O pedido precisa de itens e da forma de pagamento (pix ou na_entrega).")
    pedido = {"id": secrets.token_hex(8), "numero": len(conta["pedidos"]) + 1, "situacao": "novo",
              "cliente": str(corpo.get("cliente", "")), "telefone": str(corpo.get("telefone", "")),
              "endereco": str(corpo.get("endereco", "")), "pagamento": corpo["pagamento"], "itens": itens,
              "total": f"{total.quantize(Decimal('0.01'))}", "pix_confirmado": False, "motivo": "",
              "criado_em": agora().astimezone().isoformat(timespec="seconds")}
    conta["pedidos"].append(pedido)
    return {"id": pedido["id"], "numero": pedido["numero"]}


def mudar_pedido(conta, pid, corpo):
    if not assinatura(conta)["recursos"]["pedidos_site"]["liberado"]:
        raise Recusa(403, "O plano da loja não inclui os pedidos do site.")
    pedido = next((p for p in conta["pedidos"] if p["id"] == pid), None)
    if pedido is None:
        raise Recusa(404, "Pedido não encontrado.")
    if "situacao" in corpo and corpo["situacao"] not in SITUACOES:
        raise Recusa(400, "Situação de pedido desconhecida.")
    for campo in ("situacao", "motivo"):
        if campo in corpo:
            pedido[campo] = str(corpo[campo])
    if "pix_confirmado" in corpo:
        pedido["pix_confirmado"] = corpo["pix_confirmado"] is True
    return {"pedido": pedido}


def pedir_plano(conta, corpo):
    plano = PLANOS.get(str(corpo.get("plano", "")))
    forma = corpo.get("forma")
    if plano is None or not plano["app"]:
        raise Recusa(400, "Plano desconhecido.")
    if forma not in ("pix", "boleto", "cartao"):
        raise Recusa(400, "Forma de pagamento desconhecida.")
    pedido = {"id": secrets.token_hex(6), "plano": corpo["plano"], "forma": forma, "valor": plano["preco"],
              "pago": False}
    conta["pedidos_plano"].append(pedido)
    valor = plano["preco"].replace(".", ",")
    como = {"pix": f"Pague o Pix com o código BALCAO-{pedido['id'].upper()} (R$ {valor})",
            "boleto": f"O boleto de R$ {valor} vai para {conta['loja']['email']}",
            "cartao": f"O link para pagar R$ {valor} no cartão vai para {conta['loja']['email']}"}[forma]
    return {**pedido, "instrucoes": f"Pedido do plano {plano['nome']} feito. {como}. Depois de pagar, "
                                    "toque em Atualizar o status com o escritório."}


def pagar(conta, corpo):
    if corpo.get("pedido"):
        pedido = next((p for p in conta["pedidos_plano"] if p["id"] == corpo["pedido"]), None)
        if pedido is None:
            raise Recusa(404, "Pedido de plano não encontrado.")
        pedido["pago"], plano = True, pedido["plano"]
    else:
        plano = str(corpo.get("plano", ""))
        if plano not in PLANOS:
            raise Recusa(400, "Plano desconhecido.")
    em_dia = conta["pago_ate"] and conta["pago_ate"] > agora() and conta["plano"] == plano
    base = conta["pago_ate"] if em_dia else agora()
    conta["plano"], conta["pago_ate"] = plano, base + timedelta(days=30)
    return assinatura(conta)


def sincronizar(conta, aparelho, corpo):
    if conta["pago_ate"] and not PLANOS[conta["plano"]]["app"]:
        raise Recusa(403, f"O plano {PLANOS[conta['plano']]['nome']} não inclui a nuvem do app.")
    token = conta["aparelhos"][aparelho]["token"]
    recebidas = 0
    for m in corpo.get("mudancas") or []:
        if (token, m.get("id")) in conta["recebidas"]:
            continue
        conta["recebidas"].add((token, m.get("id")))
        conta["mudancas"].append({"seq": len(conta["mudancas"]) + 1, "origem": aparelho, "tabela": m["tabela"],
                                  "chave": m["chave"], "dados": m.get("dados")})
        recebidas += 1
    desde = int(corpo.get("desde") or 0)
    outras = [{k: m[k] for k in ("seq", "tabela", "chave", "dados")} for m in conta["mudancas"]
              if m["seq"] > desde and m["origem"] != aparelho]
    return {"recebidas": recebidas, "seq": len(conta["mudancas"]), "mudancas": outras}


def do_aparelho(cabecalho):
    """Conta e aparelho do token; um aparelho apagado recebe 410."""
    token = cabecalho.removeprefix("Bearer ").strip()
    if token not in tokens:
        raise Recusa(401, "Este celular não está mais ligado à loja. Conecte de novo.")
    chave, aparelho = tokens[token]
    conta = contas[chave]
    if conta["aparelhos"][aparelho]["apagar"] is not None:
        raise Recusa(410, conta["aparelhos"][aparelho]["apagar"], apagado=True)
    return conta, aparelho


def rotear(metodo, url, corpo, autorizacao, host):
    caminho = urlparse(url).path.rstrip("/")
    if (metodo, caminho) == ("POST", "/contas"):
        return criar_conta(corpo)
    if (metodo, caminho) == ("POST", "/conectar"):
        return conectar(corpo)
    if (metodo, caminho) == ("POST", "/site/pedidos"):
        return novo_pedido_site(corpo)
    if caminho.startswith("/teste/"):
        return teste(metodo, caminho[7:], url, corpo, host)
    conta, aparelho = do_aparelho(autorizacao)
    if (metodo, caminho) == ("GET", "/assinatura"):
        return assinatura(conta)
    if (metodo, caminho) == ("GET", "/planos"):
        return {"planos": [{"plano": k, "nome": p["nome"], "preco": p["preco"], "destaques": p["destaques"]}
                           for k, p in PLANOS.items() if p["app"]], "assinatura": assinatura(conta)}
    if (metodo, caminho) == ("POST", "/assinatura/pedidos"):
        return pedir_plano(conta, corpo)
    if (metodo, caminho) == ("GET", "/usuarios"):
        return {"usuarios": conta["usuarios"]}
    if (metodo, caminho) == ("GET", "/loja"):
        return conta["loja"]
    if (metodo, caminho) == ("POST", "/sincronizar"):
        return sincronizar(conta, aparelho, corpo)
    if (metodo, caminho) == ("GET", "/pedidos"):
        if not assinatura(conta)["recursos"]["pedidos_site"]["liberado"]:
            raise Recusa(403, "O plano da loja não inclui os pedidos do site.")
        return {"pedidos": sorted(conta["pedidos"], key=lambda p: -p["numero"])}
    if metodo == "POST" and caminho.startswith("/pedidos/"):
        return mudar_pedido(conta, caminho[9:], corpo)
    raise Recusa(404, "Caminho desconhecido.")


def teste(metodo, acao, url, corpo, host):
    """O que o Gestão, o escritório de cobrança ou o dono fariam; só testes e execuções chamam."""
    if (metodo, acao) == ("GET", "mudancas"):
        conta = conta_da_chave({"chave": parse_qs(urlparse(url).query).get("chave", [""])[0]})
        return {"mudancas": conta["mudancas"]}
    conta = conta_da_chave(corpo)
    if acao == "convite":
        token = "cv-" + secrets.token_urlsafe(12)
        convites[token] = {"chave": conta["chave"], "usado": False, "expira": agora() + timedelta(hours=24)}
        endereco = f"http://{host}"
        return {"convite": json.dumps({"nuvem": endereco, "token": token}), "token": token, "url": endereco}
    if acao == "usuario":
        usuario = {"id": secrets.token_hex(8), "nome": str(corpo.get("nome") or corpo["login"]),
                   "login": str(corpo["login"]).strip().lower(), "email": str(corpo.get("email", "")),
                   "perfil": str(corpo.get("perfil", "OPERADOR")).upper(), "senha": hash_senha(str(corpo["senha"])),
                   "ativo": True}
        conta["usuarios"].append(usuario)
        return {"id": usuario["id"]}
    if acao == "loja":
        conta["loja"].update({k: str(v) for k, v in corpo.items() if k != "chave"})
        return conta["loja"]
    if acao == "mudanca":
        conta["mudancas"].append({"seq": len(conta["mudancas"]) + 1, "origem": "gestao", "tabela": corpo["tabela"],
                                  "chave": str(corpo["chave_linha"]), "dados": corpo.get("dados")})
        return {"seq": len(conta["mudancas"])}
    if acao == "pagar":
        return pagar(conta, corpo)
    if acao == "expirar":
        conta["teste_ate"] = agora() - timedelta(seconds=1)
        return assinatura(conta)
    if acao == "apagar":
        aparelho = conta["aparelhos"].get(str(corpo.get("aparelho", "")))
        if aparelho is None:
            raise Recusa(404, "Aparelho não encontrado.")
        aparelho["apagar"] = corpo.get("mensagem") or "O dono da loja apagou os dados deste celular."
        return {"ok": True}
    raise Recusa(404, "Caminho desconhecido.")


class Nuvem(BaseHTTPRequestHandler):
    def do_GET(self):
        self.tratar("GET")

    def do_POST(self):
        self.tratar("POST")

    def tratar(self, metodo):
        status = 200
        try:
            tamanho = int(self.headers.get("Content-Length") or 0)
            corpo = json.loads(self.rfile.read(tamanho).decode("utf-8") or "{}") if tamanho else {}
            if not isinstance(corpo, dict):
                raise Recusa(400, "Corpo inválido.")
            with trava:
                dados = rotear(metodo, self.path, corpo, self.headers.get("Authorization", ""),
                               self.headers.get("Host", ""))
        except Recusa as r:
            status, dados = r.status, r.corpo
        except (ValueError, KeyError, TypeError) as e:
            status, dados = 400, {"erro": f"Pedido inválido: {e}"}
        saida = json.dumps(dados, ensure_ascii=False, default=str).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(saida)))
        self.end_headers()
        self.wfile.write(saida)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    argumentos = argparse.ArgumentParser(description="Nuvem da loja (substituta para testes)")
    argumentos.add_argument("--porta", type=int, required=True)
    servidor = ThreadingHTTPServer(("127.0.0.1", argumentos.parse_args().porta), Nuvem)
    print(f"porta {servidor.server_address[1]}", flush=True)
    servidor.serve_forever()
