"""Base comum do cérebro do Balcão: banco SQLite na pasta do app, respostas em JSON,
dinheiro e quantidades no formato das telas, estado do aparelho e fila de mudanças para a nuvem."""
import hashlib
import json
import os
import secrets
import sqlite3
import urllib.error
import urllib.request
from decimal import Decimal, ROUND_HALF_UP

# Cada módulo registra aqui o SQL das suas tabelas (CREATE TABLE IF NOT EXISTS ...).
ESQUEMAS = []
_estado = {"pasta": None, "db": None, "usuario": None}

ESQUEMAS.append("""
CREATE TABLE IF NOT EXISTS config (chave TEXT PRIMARY KEY, valor TEXT NOT NULL);
CREATE TABLE IF NOT EXISTS mudancas (
    id INTEGER PRIMARY KEY AUTOINCREMENT, tabela TEXT NOT NULL, chave TEXT NOT NULL,
    dados TEXT NOT NULL, enviada INTEGER NOT NULL DEFAULT 0);
-- Produtos: dinheiro e quantidades guardados como texto decimal com ponto ("12.50", "0.350").
CREATE TABLE IF NOT EXISTS produtos (
    id TEXT PRIMARY KEY, descricao TEXT NOT NULL, codigo TEXT NOT NULL DEFAULT '',
    codigo_barras TEXT NOT NULL DEFAULT '', unidade TEXT NOT NULL DEFAULT 'UN',
    preco_venda TEXT NOT NULL DEFAULT '0', preco_custo TEXT NOT NULL DEFAULT '0',
    estoque TEXT NOT NULL DEFAULT '0', estoque_minimo TEXT NOT NULL DEFAULT '0',
    fornecedor TEXT NOT NULL DEFAULT '', foto TEXT NOT NULL DEFAULT '', ativo INTEGER NOT NULL DEFAULT 1);
-- Ações registradas para a Equipe (tela_equipe.acoes): quem fez o quê, em qual aparelho.
CREATE TABLE IF NOT EXISTS acoes (
    id INTEGER PRIMARY KEY AUTOINCREMENT, quando TEXT NOT NULL, acao TEXT NOT NULL,
    detalhe TEXT NOT NULL DEFAULT '', usuario TEXT NOT NULL DEFAULT '', terminal TEXT NOT NULL DEFAULT '',
    autorizador TEXT NOT NULL DEFAULT '');
""")


def abrir(pasta):
    """Abre (ou cria) o banco em <pasta>/balcao.db e aplica os esquemas de todos os módulos."""
    if _estado["db"] is not None and _estado["pasta"] == pasta:
        return _estado["db"]
    fechar()
    os.makedirs(pasta, exist_ok=True)
    con = sqlite3.connect(os.path.join(pasta, "balcao.db"), isolation_level=None)
    con.row_factory = sqlite3.Row
    con.execute("PRAGMA foreign_keys = ON")
    for sql in ESQUEMAS:
        con.executescript(sql)
    _estado["pasta"], _estado["db"] = pasta, con
    return con


def fechar():
    if _estado["db"] is not None:
        _estado["db"].close()
    _estado["db"] = None


def pasta():
    return _estado["pasta"]


def db():
    if _estado["db"] is None:
        raise RuntimeError("dados não preparados")
    return _estado["db"]


def resposta(obj):
    return json.dumps(obj, ensure_ascii=False)


def ok(**campos):
    return resposta({"ok": True, **campos})


def erro(texto, **campos):
    return resposta({"ok": False, "erro": texto, **campos})


def config(chave, padrao=""):
    linha = db().execute("SELECT valor FROM config WHERE chave = ?", (chave,)).fetchone()
    return linha["valor"] if linha else padrao


def definir_config(chave, valor):
    if valor is None:
        db().execute("DELETE FROM config WHERE chave = ?", (chave,))
    else:
        db().execute("INSERT INTO config (chave, valor) VALUES (?, ?) "
                     "ON CONFLICT(chave) DO UPDATE SET valor = excluded.valor", (chave, str(valor)))


# ---- usuário que entrou (entrar/pin_entrar/biometria_entrar definem; sair limpa) ----
def usuario_atual():
    """dict {"id","nome","perfil"} do usuário que entrou, ou None."""
    return _estado["usuario"]


def definir_usuario(usuario):
    _estado["usuario"] = usuario


def registrar_acao(acao, detalhe="", autorizador=""):
    """Anota uma ação do usuário que entrou, para a Equipe (tabela acoes; quando em ISO local)."""
    usuario = usuario_atual() or {}
    db().execute("INSERT INTO acoes (quando, acao, detalhe, usuario, terminal, autorizador) "
                 "VALUES (datetime('now', 'localtime'), ?, ?, ?, ?, ?)",
                 (acao, detalhe, usuario.get("nome", ""), config("terminal"), autorizador))


# ---- números no formato das telas ----
def decimal_de(texto):
    """"1.234,50" / "2,5" / "7" / "" -> Decimal (vazio = 0)."""
    texto = str(texto).strip().replace(".", "").replace(",", ".")
    return Decimal(texto) if texto else Decimal(0)


def dinheiro(valor):
    """Decimal -> "1.234,56" (sem "R$")."""
    d = Decimal(valor).quantize(Decimal("0.01"), rounding=ROUND_HALF_UP)
    sinal = "-" if d < 0 else ""
    inteiro, centavos = f"{abs(d):.2f}".split(".")
    grupos = []
    while len(inteiro) > 3:
        grupos.insert(0, inteiro[-3:])
        inteiro = inteiro[:-3]
    grupos.insert(0, inteiro)
    return f"{sinal}{'.'.join(grupos)},{centavos}"


def quantidade(valor):
    """Decimal -> "2", "2,5", "0,125" (até 3 casas, sem zeros à direita)."""
    d = Decimal(valor).quantize(Decimal("0.001"), rounding=ROUND_HALF_UP).normalize()
    texto = f"{d:f}"
    if "." in texto:
        texto = texto.rstrip("0").rstrip(".")
    return texto.replace(".", ",")


# ---- senhas e PINs (pbkdf2 com sal; o mesmo formato que a nuvem guarda) ----
def hash_senha(texto, sal=None, voltas=100_000):
    """Texto -> "pbkdf2_sha256$<voltas>$<sal hex>$<hash hex>"."""
    sal = sal or secrets.token_hex(16)
    h = hashlib.pbkdf2_hmac("sha256", texto.encode("utf-8"), bytes.fromhex(sal), voltas).hex()
    return f"pbkdf2_sha256${voltas}${sal}${h}"


def confere_senha(texto, guardado):
    try:
        _, voltas, sal, h = guardado.split("$")
        return secrets.compare_digest(hash_senha(texto, sal, int(voltas)).split("$")[3], h)
    except ValueError:
        return False


def terminal():
    """Nome deste aparelho na loja (a nuvem dá ao conectar)."""
    return config("terminal") or "Celular"


# ---- nuvem ----
# Tabelas cujas mudanças vindas de outros aparelhos são aplicadas aqui (chave primária única na loja,
# ex.: id de texto). Um módulo acrescenta a sua quando quiser recebê-las.
SINCRONIZADAS = {"produtos"}


def registrar_mudanca(tabela, chave, dados):
    """Guarda uma mudança local para a próxima sincronização (conta como pendente).
    dados: a linha como está na tabela (dict coluna -> valor), ou None quando a linha foi apagada."""
    db().execute("INSERT INTO mudancas (tabela, chave, dados) VALUES (?, ?, ?)",
                 (tabela, str(chave), json.dumps(dados, ensure_ascii=False)))


def aplicar_mudanca(tabela, chave, dados):
    """Aplica uma mudança vinda da nuvem (de outro aparelho ou do Gestão) a uma tabela de SINCRONIZADAS."""
    if tabela not in SINCRONIZADAS:
        return
    info = db().execute(f'PRAGMA table_info("{tabela}")').fetchall()
    colunas = [c["name"] for c in info]
    pk = next((c["name"] for c in info if c["pk"]), "id")
    if dados is None:
        db().execute(f'DELETE FROM "{tabela}" WHERE "{pk}" = ?', (chave,))
        return
    dados = {k: v for k, v in dict(dados, **{pk: chave}).items() if k in colunas}
    nomes = ", ".join(f'"{k}"' for k in dados)
    troca = ", ".join(f'"{k}" = excluded."{k}"' for k in dados if k != pk) or f'"{pk}" = excluded."{pk}"'
    db().execute(f'INSERT INTO "{tabela}" ({nomes}) VALUES ({", ".join("?" * len(dados))}) '
                 f'ON CONFLICT("{pk}") DO UPDATE SET {troca}', list(dados.values()))


class NuvemErro(OSError):
    """Recusa da nuvem: codigo HTTP e o JSON que ela mandou."""
    def __init__(self, texto, codigo=0, dados=None):
        super().__init__(texto)
        self.codigo, self.dados = codigo, dados or {}


def nuvem(metodo, caminho, corpo=None, tempo=10, url=None, token=None):
    """Chama a nuvem da loja (endereço e token guardados em config 'nuvem_url'/'nuvem_token', ou os dados).
    Devolve o JSON da resposta; erro de rede ou HTTP levanta OSError (NuvemErro) com o texto da nuvem."""
    url = (config("nuvem_url") if url is None else url).rstrip("/")
    if not url:
        raise OSError("Este celular não está ligado a uma loja.")
    dados = None if corpo is None else json.dumps(corpo).encode("utf-8")
    pedido = urllib.request.Request(url + caminho, data=dados, method=metodo)
    pedido.add_header("Content-Type", "application/json")
    token = config("nuvem_token") if token is None else token
    if token:
        pedido.add_header("Authorization", "Bearer " + token)
    try:
        with urllib.request.urlopen(pedido, timeout=tempo) as r:
            return json.loads(r.read().decode("utf-8") or "{}")
    except urllib.error.HTTPError as e:
        try:
            dados = json.loads(e.read().decode("utf-8"))
        except ValueError:
            dados = {}
        raise NuvemErro(dados.get("erro") or f"A nuvem respondeu {e.code}.", e.code, dados) from e
    except (urllib.error.URLError, OSError, ValueError) as e:
        raise NuvemErro("Sem conexão com a nuvem da loja. Confira o endereço e a internet.") from e
