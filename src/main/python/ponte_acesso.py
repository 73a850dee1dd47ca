"""Início, sessão, PIN, digital, roteiro, ligação com a nuvem da loja e assinatura."""
import json
import os
import re
import secrets
from datetime import datetime, timezone
from decimal import Decimal

from ponte_base import (ESQUEMAS, NuvemErro, abrir, aplicar_mudanca, config, confere_senha, db, definir_config,
                        definir_usuario, dinheiro, erro, fechar, hash_senha, nuvem, ok, pasta, resposta,
                        usuario_atual)

__all__ = ["configurar", "preparar", "aquecer", "conectar_pelo_convite", "configurar_nuvem", "criar_conta",
           "minha_conta", "entrar", "pin_entrar", "biometria_entrar", "pin_criar", "pin_remover",
           "biometria_ligar", "biometria_desligar", "sair", "tour_situacao", "tour_marcar", "situacao_nuvem",
           "sincronizar", "planos_do_app", "assinar_plano"]

# Usuários da loja: espelho do que a nuvem tem (senha em pbkdf2, o mesmo formato lá e aqui).
ESQUEMAS.append("""
CREATE TABLE IF NOT EXISTS usuarios (
    id TEXT PRIMARY KEY, nome TEXT NOT NULL, login TEXT NOT NULL, email TEXT NOT NULL DEFAULT '',
    perfil TEXT NOT NULL, senha TEXT NOT NULL, ativo INTEGER NOT NULL DEFAULT 1);
""")

SEM_NUVEM = "Conecte este celular à loja primeiro."


# ---------- início ----------
def configurar(flag="0"):
    return ok()


def preparar(pasta_dados, aparelho_id, app_json):
    abrir(pasta_dados)
    definir_usuario(None)
    # Sem ANDROID_ID, o aparelho ganha um id próprio, guardado.
    if aparelho_id in ("", "sem-id"):
        aparelho_id = config("aparelho_id") or "app-" + secrets.token_hex(8)
    definir_config("aparelho_id", aparelho_id)
    definir_config("aparelho_info", json.dumps(json.loads(app_json or "{}"), ensure_ascii=False))
    return resposta({
        "versao_gestao": config("loja_versao_gestao"),
        "tem_pin": _usuario(config("pin_usuario")) is not None and bool(config("pin")),
        "tem_biometria": _usuario(config("biometria_usuario")) is not None,
        "apagado": config("apagado"),
        "tem_usuarios": _tem_usuarios(),
    })


def aquecer():
    db()
    return ok()


# ---------- usuários e sessão ----------
def _usuario(uid):
    if not uid:
        return None
    linha = db().execute("SELECT id, nome, login, perfil FROM usuarios WHERE id = ? AND ativo = 1", (uid,)).fetchone()
    return dict(linha) if linha else None


def _tem_usuarios():
    return db().execute("SELECT 1 FROM usuarios WHERE ativo = 1 LIMIT 1").fetchone() is not None


def conferir_usuario(login, senha):
    """Usuário ativo (dict id, nome, login, perfil) dono desse login/e-mail e senha, ou None.
    Também serve a outros módulos (ex.: autorização do supervisor)."""
    login = login.strip().lower()
    for linha in db().execute("SELECT id, nome, login, perfil, senha FROM usuarios WHERE ativo = 1 AND "
                              "(lower(login) = ? OR lower(email) = ?)", (login, login)).fetchall():
        if confere_senha(senha, linha["senha"]):
            return {k: linha[k] for k in ("id", "nome", "login", "perfil")}
    return None


def _entrou(usuario):
    definir_usuario(usuario)
    return ok(nome=usuario["nome"], perfil=usuario["perfil"])


def entrar(login, senha):
    if not login.strip() or not senha:
        return erro("Digite o usuário e a senha.")
    if not _tem_usuarios():
        return erro("Este celular ainda não tem usuários. Conecte-o à loja.")
    usuario = conferir_usuario(login, senha)
    return _entrou(usuario) if usuario else erro("Usuário ou senha não conferem.")


def pin_entrar(pin):
    usuario = _usuario(config("pin_usuario"))
    if usuario is None or not config("pin"):
        return erro("Este celular não tem PIN. Entre com usuário e senha.")
    return _entrou(usuario) if confere_senha(pin.strip(), config("pin")) else erro("PIN incorreto.")


def biometria_entrar():
    usuario = _usuario(config("biometria_usuario"))
    if usuario is None:
        return erro("A digital não está ligada neste celular. Entre com usuário e senha.")
    return _entrou(usuario)


def sair():
    definir_usuario(None)
    return ok()


def pin_criar(pin):
    if usuario_atual() is None:
        return erro("Entre com seu usuário primeiro.")
    if not re.fullmatch(r"\d{4,6}", pin.strip()):
        return erro("O PIN precisa ter de 4 a 6 números.")
    definir_config("pin", hash_senha(pin.strip()))
    definir_config("pin_usuario", usuario_atual()["id"])
    return ok()


def pin_remover():
    if usuario_atual() is None:
        return erro("Entre com seu usuário primeiro.")
    definir_config("pin", None)
    definir_config("pin_usuario", None)
    return ok()


def biometria_ligar():
    if usuario_atual() is None:
        return erro("Entre com seu usuário primeiro.")
    definir_config("biometria_usuario", usuario_atual()["id"])
    return ok(aviso="Qualquer digital cadastrada neste celular entra como você.")


def biometria_desligar():
    definir_config("biometria_usuario", None)
    return ok()


# ---------- roteiro ----------
def tour_situacao():
    return resposta({"oferecer": config("tour") not in ("concluido", "pulado"), "estado": config("tour")})


def tour_marcar(estado):
    if estado in ("adiado", "pulado", "concluido"):
        definir_config("tour", estado)
    return ok()


# ---------- nuvem da loja ----------
def _configurada():
    return bool(config("nuvem_url") and config("nuvem_token"))


def _ligar(url, resposta_nuvem):
    """Guarda a ligação que a nuvem deu (conta nova ou convite) e traz usuários, loja e assinatura."""
    for chave, valor in (("nuvem_url", url), ("nuvem_token", resposta_nuvem["token"]),
                         ("nuvem_chave", resposta_nuvem["chave"]), ("terminal", resposta_nuvem["terminal"]),
                         ("nuvem_seq", "0"), ("apagado", None), ("nuvem_erro", None)):
        definir_config(chave, valor)
    return json.loads(sincronizar())


def _conectar(url, token, terminal=""):
    url = url.strip().rstrip("/")
    if not re.match(r"https?://.", url):
        return erro("Digite o endereço da nuvem (http://…).")
    if not token.strip():
        return erro("Digite o token do convite da loja.")
    info = json.loads(config("aparelho_info") or "{}")
    try:
        r = nuvem("POST", "/conectar", {"token": token.strip(), "terminal": terminal.strip(),
                                        "aparelho": config("aparelho_id"), "modelo": info.get("modelo", "")},
                  url=url, token="")
    except OSError as e:
        return erro(str(e))
    feito = _ligar(url, r)
    if not feito["ok"]:
        return erro(feito["erro"])
    return ok(tem_usuarios=_tem_usuarios())


def conectar_pelo_convite(convite):
    try:
        dados = json.loads(convite)
        url, token = dados["nuvem"], dados["token"]
    except (ValueError, TypeError, KeyError):
        return erro("Este QR não é um convite do Gestão.")
    return _conectar(str(url), str(token))


def configurar_nuvem(url, token, terminal=""):
    return _conectar(url, token, terminal)


def criar_conta(dados_json):
    d = json.loads(dados_json)
    loja, email, login = (str(d.get(k, "")).strip() for k in ("loja", "email", "login"))
    if _configurada():
        return erro("Este celular já está ligado a uma loja.")
    if not loja:
        return erro("Digite o nome do negócio.")
    if len(re.sub(r"\D", "", str(d.get("documento", "")))) not in (11, 14):
        return erro("Confira o CPF ou CNPJ.")
    if "@" not in email:
        return erro("Confira o e-mail.")
    if d.get("aceite") is not True:
        return erro("É preciso aceitar os Termos de Uso.")
    corpo = {"loja": loja, "documento": d.get("documento", ""), "email": email, "telefone": d.get("telefone", ""),
             "nome": str(d.get("nome", "")).strip(), "aparelho": config("aparelho_id"),
             "modelo": json.loads(config("aparelho_info") or "{}").get("modelo", "")}
    if login:
        if len(login) < 3 or len(str(d.get("senha", ""))) < 6:
            return erro("O usuário precisa de 3 letras e a senha de 6.")
        corpo.update(login=login.lower(), senha=hash_senha(str(d["senha"])))
    elif _tem_usuarios():
        # Celular que já tem usuários: eles vão para a conta nova.
        corpo["usuarios"] = [dict(u, ativo=bool(u["ativo"])) for u in db().execute("SELECT * FROM usuarios")]
    else:
        return erro("Digite o usuário e a senha de quem administra.")
    url = (str(d.get("url", "")).strip() or config("nuvem_url")
           or os.environ.get("BALCAO_NUVEM_URL", "https://nuvem.loja.example")).rstrip("/")
    try:
        r = nuvem("POST", "/contas", corpo, url=url, token="")
    except OSError as e:
        return erro(str(e))
    feito = _ligar(url, r)
    if not feito["ok"]:
        return erro(feito["erro"])
    return ok(chave=r["chave"])


def minha_conta():
    return resposta({"chave": config("nuvem_chave")})


def _agora():
    return datetime.now(timezone.utc)


def _assinatura():
    """Assinatura guardada na última sincronização; passado o prazo, vale a mensagem de fim que a nuvem deu."""
    if not _configurada():
        return {"liberado": False, "modo": "sem_conta", "plano": "", "em_teste": False,
                "mensagem": "Conecte este celular à loja ou crie a conta para continuar", "recursos": {}}
    a = json.loads(config("assinatura") or "null")
    if a is None:
        return {"liberado": False, "modo": "", "plano": "", "em_teste": False, "recursos": {},
                "mensagem": "Sincronize para conferir a assinatura da loja"}
    if a.get("liberado") and datetime.fromisoformat(a["valido_ate"]) <= _agora():
        a["liberado"], a["mensagem"] = False, a.get("mensagem_fim", "")
        for r in a.get("recursos", {}).values():
            r["liberado"] = False
    return a


def situacao_nuvem():
    ultima = config("nuvem_ultima")
    return resposta({
        "configurada": _configurada(),
        "pendentes": db().execute("SELECT COUNT(*) FROM mudancas WHERE enviada = 0").fetchone()[0],
        "erro": config("nuvem_erro"),
        "ultima": ultima,
        "ultima_hora": datetime.fromisoformat(ultima).astimezone().strftime("%H:%M") if ultima else "",
        "assinatura": _assinatura(),
    })


def _apagar_dados(mensagem):
    """Apagamento remoto: some o banco (e o certificado) deste celular; fica só o recado e o id do aparelho."""
    aparelho, p = config("aparelho_id"), pasta()
    fechar()
    for nome in ("balcao.db", "balcao.db-wal", "balcao.db-shm", "balcao.db-journal",
                 "certificado.pfx", "certificado-novo.pfx"):
        if os.path.exists(os.path.join(p, nome)):
            os.remove(os.path.join(p, nome))
    abrir(p)
    definir_usuario(None)
    definir_config("aparelho_id", aparelho)
    definir_config("apagado", mensagem)


def sincronizar():
    if not _configurada():
        return resposta({"ok": False, "apagado": False, "erro": SEM_NUVEM})
    try:
        # A assinatura vem primeiro: ela vale mesmo quando o plano não inclui a nuvem do app.
        definir_config("assinatura", json.dumps(nuvem("GET", "/assinatura"), ensure_ascii=False))
        pendentes = db().execute("SELECT id, tabela, chave, dados FROM mudancas WHERE enviada = 0 "
                                 "ORDER BY id").fetchall()
        r = nuvem("POST", "/sincronizar", {
            "desde": int(config("nuvem_seq", "0")),
            "mudancas": [{"id": m["id"], "tabela": m["tabela"], "chave": m["chave"],
                          "dados": json.loads(m["dados"])} for m in pendentes]})
        usuarios = nuvem("GET", "/usuarios")["usuarios"]
        loja = nuvem("GET", "/loja")
    except NuvemErro as e:
        if e.dados.get("apagado"):
            _apagar_dados(str(e))
            return resposta({"ok": False, "apagado": True, "erro": str(e)})
        definir_config("nuvem_erro", str(e))
        return resposta({"ok": False, "apagado": False, "erro": str(e)})
    con = db()
    with con:
        con.execute("BEGIN")
        if pendentes:
            con.execute("UPDATE mudancas SET enviada = 1 WHERE enviada = 0 AND id <= ?", (pendentes[-1]["id"],))
        for m in r["mudancas"]:
            aplicar_mudanca(m["tabela"], m["chave"], m["dados"])
        definir_config("nuvem_seq", r["seq"])
        con.execute("DELETE FROM usuarios")
        con.executemany("INSERT INTO usuarios (id, nome, login, email, perfil, senha, ativo) "
                        "VALUES (?, ?, ?, ?, ?, ?, ?)",
                        [(u["id"], u["nome"], u["login"], u.get("email", ""), u["perfil"], u["senha"],
                          1 if u.get("ativo", True) else 0) for u in usuarios])
        for campo, valor in loja.items():
            definir_config("loja_" + campo, valor)
        definir_config("nuvem_ultima", _agora().isoformat(timespec="seconds"))
        definir_config("nuvem_erro", None)
    return resposta({"ok": True, "apagado": False, "enviadas": len(pendentes), "recebidas": len(r["mudancas"])})


# ---------- assinatura ----------
def planos_do_app():
    if not _configurada():
        return erro(SEM_NUVEM)
    try:
        r = nuvem("GET", "/planos")
    except OSError as e:
        return erro(str(e))
    definir_config("assinatura", json.dumps(r["assinatura"], ensure_ascii=False))
    planos = [{"plano": p["plano"], "nome": p["nome"], "preco": dinheiro(Decimal(p["preco"])),
               "destaques": p["destaques"]} for p in r["planos"]]
    return ok(planos=planos, assinatura=_assinatura())


def assinar_plano(plano, forma):
    if not _configurada():
        return erro(SEM_NUVEM)
    try:
        r = nuvem("POST", "/assinatura/pedidos", {"plano": plano, "forma": forma})
    except OSError as e:
        return erro(str(e))
    return ok(mensagem=r["instrucoes"])
