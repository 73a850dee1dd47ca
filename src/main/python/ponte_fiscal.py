"""NFC-e (modelo 65) deste celular: certificado A1, série, ambiente e CSC, a nota da venda concluída
(chave de acesso, XML assinado, envio à SEFAZ), contingência e notas pendentes, e o DANFE para a
térmica de 58 mm (chamados por Fiscal, EmitirNfce e o recibo da venda).

O XML é uma forma reduzida do leiaute 4.00 da NFC-e (sem tributos). A assinatura segue o XMLDSig
(enveloped): DigestValue = SHA-256 do infNFe canônico, SignatureValue = RSA-SHA256 (PKCS#1 v1.5) do
SignedInfo canônico; canônico = C14N 2.0 do ElementTree sobre o elemento sozinho, com o namespace
padrão declarado nele. A SEFAZ (config 'sefaz_url', ou a variável de ambiente BALCAO_SEFAZ_URL) recebe
o XML por POST em /nfce/autorizacao e os eventos em /nfce/evento, e responde em XML (protNFe/retEvento)."""
import base64
import hashlib
import os
import secrets
import shutil
import textwrap
import urllib.error
import urllib.request
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from xml.sax.saxutils import escape

import ponte_venda as venda
from ponte_base import ESQUEMAS, config, db, definir_config, dinheiro, erro, ok, pasta, quantidade, resposta

__all__ = ["certificado_importar", "fiscal_situacao", "fiscal_configurar", "nfce_emitir", "nfce_danfe_escpos",
           "nfce_transmitir_pendentes"]

ESQUEMAS.append("""
-- Notas NFC-e deste celular, uma por venda (a rejeitada é refeita no mesmo número). situacao:
-- AUTORIZADA; PENDENTE (enviada, a SEFAZ não respondeu); CONTINGENCIA (emitida sem alcançar a SEFAZ,
-- tpEmis 9); REJEITADA; DENEGADA; CANCELADA. xml: a NFe assinada, como foi (ou será) enviada.
CREATE TABLE IF NOT EXISTS nfce_notas (
    id INTEGER PRIMARY KEY AUTOINCREMENT, venda_id TEXT NOT NULL UNIQUE, ambiente TEXT NOT NULL,
    serie INTEGER NOT NULL, numero INTEGER NOT NULL, chave TEXT NOT NULL, tp_emis INTEGER NOT NULL,
    situacao TEXT NOT NULL, emitida_em TEXT NOT NULL, xml TEXT NOT NULL, qrcode TEXT NOT NULL DEFAULT '',
    protocolo TEXT NOT NULL DEFAULT '', autorizada_em TEXT NOT NULL DEFAULT '', motivo TEXT NOT NULL DEFAULT '');
""")

NFE = "http://www.portalfiscal.inf.br/nfe"
DSIG = "http://www.w3.org/2000/09/xmldsig#"
C14N2 = "http://www.w3.org/2010/xml-c14n2"
# Códigos IBGE das UFs (cUF, os dois primeiros dígitos da chave de acesso).
UFS = {"RO": 11, "AC": 12, "AM": 13, "RR": 14, "PA": 15, "AP": 16, "TO": 17, "MA": 21, "PI": 22, "CE": 23,
       "RN": 24, "PB": 25, "PE": 26, "AL": 27, "SE": 28, "BA": 29, "MG": 31, "ES": 32, "RJ": 33, "SP": 35,
       "PR": 41, "SC": 42, "RS": 43, "MS": 50, "MT": 51, "GO": 52, "DF": 53}
PENDENTES = ("PENDENTE", "CONTINGENCIA")


# ---- apoio ----
def _digitos(texto):
    return "".join(c for c in str(texto) if c.isdigit())


def _cnpj(d):
    return f"{d[:2]}.{d[2:5]}.{d[5:8]}/{d[8:12]}-{d[12:]}" if len(d) == 14 else d


def dv_chave(chave43):
    """Dígito verificador da chave de acesso: módulo 11, pesos 2 a 9 da direita para a esquerda."""
    soma = sum(int(c) * (2 + i % 8) for i, c in enumerate(reversed(chave43)))
    resto = soma % 11
    return "0" if resto < 2 else str(11 - resto)


def chave_de_acesso(cuf, aamm, cnpj, serie, numero, tp_emis, cnf):
    """cUF(2) AAMM(4) CNPJ(14) mod(2)=65 série(3) nNF(9) tpEmis(1) cNF(8) cDV(1) = 44 dígitos."""
    base = f"{cuf:02d}{aamm}{cnpj}65{serie:03d}{numero:09d}{tp_emis}{cnf}"
    return base + dv_chave(base)


def _ambiente():
    return config("nfce_ambiente", "homologacao")


def _serie():
    return int(config("nfce_serie", "1"))


def _proximo_numero():
    return db().execute("SELECT COALESCE(MAX(numero), 0) + 1 FROM nfce_notas WHERE serie = ? AND ambiente = ?",
                        (_serie(), _ambiente())).fetchone()[0]


def _pendentes():
    return db().execute("SELECT COUNT(*) FROM nfce_notas WHERE situacao IN (?, ?)", PENDENTES).fetchone()[0]


def _nota(venda_id):
    return db().execute("SELECT * FROM nfce_notas WHERE venda_id = ?", (venda_id,)).fetchone()


def _url_sefaz():
    return (config("sefaz_url") or os.environ.get("BALCAO_SEFAZ_URL", "")).rstrip("/")


# ---- certificado A1 (PKCS#12) ----
def _abrir_certificado(caminho, senha):
    """(chave privada, certificado) do arquivo .pfx; ValueError com o texto para a tela."""
    from cryptography.hazmat.primitives.serialization import pkcs12
    try:
        with open(caminho, "rb") as f:
            dados = f.read()
    except OSError:
        raise ValueError("Não achei o arquivo do certificado.")
    try:
        chave, cert, _ = pkcs12.load_key_and_certificates(dados, senha.encode("utf-8") or None)
    except (ValueError, TypeError):
        raise ValueError("Senha errada, ou o arquivo não é um certificado A1 (.pfx).")
    if chave is None or cert is None:
        raise ValueError("Este arquivo não traz a chave do certificado A1.")
    return chave, cert


def _vence(cert):
    vence = getattr(cert, "not_valid_after_utc", None)
    return vence or cert.not_valid_after.replace(tzinfo=timezone.utc)


def _titular(cert):
    """(titular, CNPJ) do certificado: o e-CNPJ traz "RAZÃO SOCIAL:CNPJ" no nome comum (CN)."""
    from cryptography.x509.oid import NameOID
    nomes = cert.subject.get_attributes_for_oid(NameOID.COMMON_NAME)
    cn = nomes[0].value if nomes else ""
    titular, _, resto = cn.rpartition(":")
    if len(_digitos(resto)) == 14:
        return titular.strip(), _digitos(resto)
    achados = [d for d in _digitos_em(cert.subject.rfc4514_string()) if len(d) == 14]
    return cn, achados[0] if achados else ""


def _digitos_em(texto):
    atual, grupos = "", []
    for c in texto + " ":
        if c.isdigit():
            atual += c
        elif atual:
            grupos.append(atual)
            atual = ""
    return grupos


def _certificado():
    """Chave e certificado registrados, ainda válidos; ValueError com o texto para a tela."""
    if not config("certificado_caminho"):
        raise ValueError("Importe o certificado A1 da loja em Mais › NFC-e.")
    chave, cert = _abrir_certificado(config("certificado_caminho"), config("certificado_senha"))
    if _vence(cert) < datetime.now(timezone.utc):
        raise ValueError(f"O certificado venceu em {_vence(cert):%d/%m/%Y}. Importe o novo em Mais › NFC-e.")
    return chave, cert


def certificado_importar(caminho, senha):
    try:
        _, cert = _abrir_certificado(caminho, senha)
    except ValueError as e:
        return erro(str(e))
    titular, cnpj = _titular(cert)
    vence = _vence(cert)
    if not cnpj:
        return erro("Este certificado não traz CNPJ. Use o certificado A1 (e-CNPJ) da loja.")
    if vence < datetime.now(timezone.utc):
        return erro(f"Este certificado venceu em {vence:%d/%m/%Y}. Importe o certificado novo.")
    # O arquivo fica na pasta do app (o Fiscal já entrega lá; de outro lugar, copia).
    if os.path.dirname(os.path.abspath(caminho)) != os.path.abspath(pasta()):
        destino = os.path.join(pasta(), "certificado.pfx")
        shutil.copyfile(caminho, destino)
        caminho = destino
    for chave, valor in (("certificado_caminho", caminho), ("certificado_senha", senha),
                         ("certificado_titular", titular), ("certificado_cnpj", cnpj),
                         ("certificado_validade", vence.isoformat())):
        definir_config(chave, valor)
    return ok()


# ---- situação e configuração ----
def fiscal_situacao():
    s = {"serie": _serie(), "ambiente": _ambiente(), "tem_certificado": bool(config("certificado_caminho")),
         "csc": bool(config("nfce_csc")), "pendentes": _pendentes(), "proximo_numero": _proximo_numero()}
    if s["tem_certificado"]:
        vence = datetime.fromisoformat(config("certificado_validade"))
        dias = (vence - datetime.now(timezone.utc)).days
        s.update(certificado=f"{config('certificado_titular')}\nCNPJ {_cnpj(config('certificado_cnpj'))} · "
                             f"válido até {vence.astimezone():%d/%m/%Y}",
                 certificado_vencido=dias < 0, certificado_dias=dias)
    return resposta(s)


def fiscal_configurar(ambiente, serie, csc, csc_id):
    if ambiente not in ("homologacao", "producao"):
        return erro("Escolha homologação ou produção.")
    if not serie.strip().isdigit() or int(serie) > 999:
        return erro("A série é um número de 0 a 999.")
    if csc.strip() and not (csc_id.strip() or config("nfce_csc_id")):
        return erro("Digite também o ID do CSC.")
    definir_config("nfce_ambiente", ambiente)
    definir_config("nfce_serie", int(serie))
    if csc.strip():
        definir_config("nfce_csc", csc.strip())
    if csc_id.strip():
        definir_config("nfce_csc_id", csc_id.strip())
    return ok()


# ---- XML assinado ----
def _elemento(pai, tag, texto=None, **atributos):
    e = ET.SubElement(pai, tag, atributos)
    if texto is not None:
        e.text = str(texto)
    return e


def _c14n(elemento):
    """C14N 2.0 do elemento sozinho (o namespace padrão vem no atributo xmlns dele)."""
    cauda, elemento.tail = elemento.tail, None
    try:
        return ET.canonicalize(ET.tostring(elemento, encoding="unicode"))
    finally:
        elemento.tail = cauda


def assinar(raiz, inf, chave_privada, cert, meio="", versao=""):
    """Documento <raiz xmlns=NFe> com inf (elemento sem namespace, com atributo Id), meio (XML pronto,
    ex. infNFeSupl) e a Signature enveloped. Devolve (xml, DigestValue)."""
    from cryptography.hazmat.primitives import hashes, serialization
    from cryptography.hazmat.primitives.asymmetric import padding
    inf.set("xmlns", NFE)
    inf_c14n = _c14n(inf)
    digest = base64.b64encode(hashlib.sha256(inf_c14n.encode("utf-8")).digest()).decode("ascii")
    si = ET.Element("SignedInfo", xmlns=DSIG)
    _elemento(si, "CanonicalizationMethod", Algorithm=C14N2)
    _elemento(si, "SignatureMethod", Algorithm="http://www.w3.org/2001/04/xmldsig-more#rsa-sha256")
    ref = _elemento(si, "Reference", URI="#" + inf.get("Id"))
    transformacoes = _elemento(ref, "Transforms")
    _elemento(transformacoes, "Transform", Algorithm="http://www.w3.org/2000/09/xmldsig#enveloped-signature")
    _elemento(transformacoes, "Transform", Algorithm=C14N2)
    _elemento(ref, "DigestMethod", Algorithm="http://www.w3.org/2001/04/xmlenc#sha256")
    _elemento(ref, "DigestValue", digest)
    si_c14n = _c14n(si)
    valor = chave_privada.sign(si_c14n.encode("utf-8"), padding.PKCS1v15(), hashes.SHA256())
    der = cert.public_bytes(serialization.Encoding.DER)
    versao = f' versao="{versao}"' if versao else ""
    return (f'<{raiz} xmlns="{NFE}"{versao}>{inf_c14n}{meio}<Signature xmlns="{DSIG}">{si_c14n}'
            f'<SignatureValue>{base64.b64encode(valor).decode("ascii")}</SignatureValue><KeyInfo><X509Data>'
            f'<X509Certificate>{base64.b64encode(der).decode("ascii")}</X509Certificate></X509Data></KeyInfo>'
            f'</Signature></{raiz}>'), digest


def _qrcode(d, chave, vnf, digest, dest):
    """Texto do QR Code do DANFE: versão 2 (hash SHA-1 com o CSC) quando a loja guardou o CSC; senão
    versão 3 (sem CSC; na contingência, os campos vão assinados com o certificado)."""
    from cryptography.hazmat.primitives import hashes
    from cryptography.hazmat.primitives.asymmetric import padding
    url, dia = _url_sefaz() + "/nfce/qrcode?p=", f"{d['dh']:%d}"
    csc, csc_id = config("nfce_csc"), config("nfce_csc_id").lstrip("0") or "0"
    if csc:
        campos = f"{chave}|2|{d['tp_amb']}|" + (csc_id if d["tp_emis"] == 1 else
                                                  f"{dia}|{vnf}|{digest.encode('ascii').hex()}|{csc_id}")
        return url + campos + "|" + hashlib.sha1((campos + csc).encode("utf-8")).hexdigest().upper()
    campos = f"{chave}|3|{d['tp_amb']}"
    if d["tp_emis"] == 9:
        tipo = {14: "1", 11: "2"}.get(len(dest), "")  # destinatário: 1 CNPJ, 2 CPF, vazio sem
        campos += f"|{dia}|{vnf}|{tipo}|{dest}"
        assinatura = d["chave_privada"].sign(campos.encode("utf-8"), padding.PKCS1v15(), hashes.SHA256())
        campos += "|" + base64.b64encode(assinatura).decode("ascii")
    return url + campos


def _montar(v, d):
    """NFe assinada da venda v com os dados d (cuf, cnpj, serie, numero, tp_amb, tp_emis, cnf, dh,
    chave_privada, cert): dict chave, xml, qrcode."""
    chave = chave_de_acesso(d["cuf"], f"{d['dh']:%y%m}", d["cnpj"], d["serie"], d["numero"], d["tp_emis"], d["cnf"])
    inf = ET.Element("infNFe", versao="4.00", Id="NFe" + chave)
    ide = _elemento(inf, "ide")
    for tag, valor in (("cUF", d["cuf"]), ("cNF", d["cnf"]), ("natOp", "VENDA"), ("mod", 65), ("serie", d["serie"]),
                       ("nNF", d["numero"]), ("dhEmi", d["dh"].isoformat()), ("tpNF", 1), ("tpImp", 4),
                       ("tpEmis", d["tp_emis"]), ("cDV", chave[-1]), ("tpAmb", d["tp_amb"]), ("finNFe", 1),
                       ("indFinal", 1), ("indPres", 1)):
        _elemento(ide, tag, valor)
    if d["tp_emis"] == 9:
        _elemento(ide, "dhCont", d["dh"].isoformat())
        _elemento(ide, "xJust", "SEFAZ sem resposta no momento da emissao")
    emit = _elemento(inf, "emit")
    _elemento(emit, "CNPJ", d["cnpj"])
    _elemento(emit, "xNome", config("loja_nome") or config("certificado_titular"))
    ender = _elemento(emit, "enderEmit")
    _elemento(ender, "xLgr", config("loja_endereco"))
    _elemento(ender, "xMun", config("loja_cidade"))
    _elemento(ender, "UF", config("loja_uf").strip().upper())
    cliente = db().execute("SELECT * FROM clientes WHERE id = ?", (v["cliente_id"],)).fetchone()
    dest = _digitos(cliente["documento"]) if cliente else ""
    if len(dest) in (11, 14):
        de = _elemento(inf, "dest")
        _elemento(de, "CPF" if len(dest) == 11 else "CNPJ", dest)
        _elemento(de, "xNome", cliente["nome"])
    else:
        dest = ""
    total = venda.ZERO
    for i in venda._itens(v["id"]):
        det = _elemento(inf, "det", nItem=str(i["sequencia"]))
        prod = _elemento(det, "prod")
        for tag, valor in (("cProd", i["codigo"] or i["produto_id"] or i["sequencia"]), ("xProd", i["descricao"]),
                           ("CFOP", 5102), ("uCom", i["unidade"]), ("qCom", f"{venda._d(i['quantidade']):.4f}"),
                           ("vUnCom", f"{venda._d(i['preco']):.2f}"), ("vProd", f"{venda._d(i['total']):.2f}")):
            _elemento(prod, tag, valor)
        total += venda._d(i["total"])
    vnf = f"{total:.2f}"
    icms = _elemento(_elemento(inf, "total"), "ICMSTot")
    _elemento(icms, "vProd", vnf)
    _elemento(icms, "vDesc", "0.00")
    _elemento(icms, "vNF", vnf)
    pag, troco = _elemento(inf, "pag"), venda.ZERO
    for p in venda._pagamentos(v["id"]):
        forma = venda._forma(p["forma_id"])
        det = _elemento(pag, "detPag")
        _elemento(det, "tPag", forma["tipo_nfce"] if forma else "99")
        _elemento(det, "vPag", f"{venda._d(p['valor']):.2f}")
        troco += venda._d(p["troco"])
    _elemento(pag, "vTroco", f"{troco:.2f}")
    # O QR Code da contingência leva o DigestValue, que só existe depois de assinar o infNFe; o
    # infNFeSupl fica fora da parte assinada, então assina-se antes e encaixa-se depois.
    xml, digest = assinar("NFe", inf, d["chave_privada"], d["cert"])
    qrcode = _qrcode(d, chave, vnf, digest, dest)
    supl = (f"<infNFeSupl><qrCode>{escape(qrcode)}</qrCode><urlChave>{escape(_url_sefaz())}/nfce/consulta"
            f"</urlChave></infNFeSupl>")
    fim = xml.index('<Signature xmlns=')
    return {"chave": chave, "xml": xml[:fim] + supl + xml[fim:], "qrcode": qrcode}


# ---- conversa com a SEFAZ ----
class SefazSemResposta(OSError):
    """A SEFAZ não respondeu. enviada: o pedido pode ter chegado lá (falhou depois de conectar)."""
    def __init__(self, texto, enviada):
        super().__init__(texto)
        self.enviada = enviada


def _sefaz(caminho, xml):
    """POST do XML à SEFAZ; devolve a resposta (elemento XML) ou levanta SefazSemResposta."""
    url = _url_sefaz()
    if not url:
        raise SefazSemResposta("O endereço da SEFAZ não está configurado.", False)
    pedido = urllib.request.Request(url + caminho, data=xml.encode("utf-8"), method="POST",
                                    headers={"Content-Type": "application/xml; charset=utf-8"})
    try:
        with urllib.request.urlopen(pedido, timeout=15) as r:
            return ET.fromstring(r.read())
    except urllib.error.HTTPError as e:
        raise SefazSemResposta(f"A SEFAZ respondeu {e.code}.", True) from e
    except urllib.error.URLError as e:
        raise SefazSemResposta("Sem conexão com a SEFAZ.", False) from e
    except (OSError, ET.ParseError) as e:
        raise SefazSemResposta("A SEFAZ não respondeu a tempo.", True) from e


def _campo(resposta_xml, tag):
    return resposta_xml.findtext(f".//{{{NFE}}}{tag}") or ""


def _marcar_venda(n):
    """Leva a situação da nota para a venda (Vendas mostra nota e nota_situacao) e para a nuvem."""
    texto = f"NFC-e {n['numero']} · série {n['serie']}"
    if n["situacao"] in ("REJEITADA", "DENEGADA"):
        texto += " · " + n["motivo"]
    db().execute("UPDATE vendas SET nota = ?, nota_situacao = ? WHERE id = ?", (texto, n["situacao"], n["venda_id"]))
    venda._mudou_venda(n["venda_id"])


def _guardar_retorno(nota_id, ret):
    """Grava o que a SEFAZ disse da nota: 100/150 autorizada, 204 já autorizada antes (a resposta se
    perdeu; vem o protocolo dela), 110/301/302/303 denegada, o resto rejeitada."""
    cstat = _campo(ret, "cStat")
    situacao = ("AUTORIZADA" if cstat in ("100", "150", "204") else
                "DENEGADA" if cstat in ("110", "301", "302", "303") else "REJEITADA")
    db().execute("UPDATE nfce_notas SET situacao = ?, protocolo = ?, autorizada_em = ?, motivo = ? WHERE id = ?",
                 (situacao, _campo(ret, "nProt"), _campo(ret, "dhRecbto"), f"{cstat} - {_campo(ret, 'xMotivo')}",
                  nota_id))
    _marcar_venda(db().execute("SELECT * FROM nfce_notas WHERE id = ?", (nota_id,)).fetchone())


def _transmitir(n):
    """Envia de novo a nota guardada (mesma chave e assinatura). False quando a SEFAZ não respondeu."""
    try:
        ret = _sefaz("/nfce/autorizacao", n["xml"])
    except SefazSemResposta:
        return False
    _guardar_retorno(n["id"], ret)
    return True


# ---- emissão ----
def _emitir(v, anterior):
    """Monta, assina e envia a nota da venda v (no número da rejeitada, se houver): None, ou o problema."""
    try:
        chave_privada, cert = _certificado()
    except ValueError as e:
        return str(e)
    cuf = UFS.get(config("loja_uf").strip().upper())
    if not cuf:
        return "Falta a UF da loja. Sincronize com a nuvem e tente de novo."
    ambiente, serie = _ambiente(), _serie()
    mesma = anterior is not None and anterior["serie"] == serie and anterior["ambiente"] == ambiente
    numero = anterior["numero"] if mesma else _proximo_numero()
    cnf = f"{secrets.randbelow(10 ** 8):08d}"
    while int(cnf) == numero:  # o código numérico não pode repetir o número da nota
        cnf = f"{secrets.randbelow(10 ** 8):08d}"
    cnpj = _digitos(config("loja_cnpj"))
    d = {"cuf": cuf, "cnpj": cnpj if len(cnpj) == 14 else config("certificado_cnpj"), "serie": serie,
         "numero": numero, "tp_amb": 1 if ambiente == "producao" else 2, "tp_emis": 1, "cnf": cnf,
         "dh": datetime.now().astimezone().replace(microsecond=0), "chave_privada": chave_privada, "cert": cert}
    nota, ret = _montar(v, d), None
    try:
        ret = _sefaz("/nfce/autorizacao", nota["xml"])
        situacao = "PENDENTE"
    except SefazSemResposta as e:
        situacao = "PENDENTE" if e.enviada else "CONTINGENCIA"
        if not e.enviada:  # nada chegou à SEFAZ: a nota sai em contingência offline (tpEmis 9, outra chave)
            d["tp_emis"] = 9
            nota = _montar(v, d)
    db().execute(
        "INSERT INTO nfce_notas (venda_id, ambiente, serie, numero, chave, tp_emis, situacao, emitida_em, xml, qrcode) "
        "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?) ON CONFLICT(venda_id) DO UPDATE SET ambiente = excluded.ambiente, "
        "serie = excluded.serie, numero = excluded.numero, chave = excluded.chave, tp_emis = excluded.tp_emis, "
        "situacao = excluded.situacao, emitida_em = excluded.emitida_em, xml = excluded.xml, qrcode = excluded.qrcode, "
        "protocolo = '', autorizada_em = '', motivo = ''",
        (v["id"], ambiente, serie, numero, nota["chave"], d["tp_emis"], situacao, d["dh"].isoformat(), nota["xml"],
         nota["qrcode"]))
    n = _nota(v["id"])
    if ret is not None:
        _guardar_retorno(n["id"], ret)
    else:
        _marcar_venda(n)
    return None


def nfce_emitir():
    import ponte_acesso
    nfce = ponte_acesso._assinatura().get("recursos", {}).get("nfce", {})
    if nfce.get("liberado", True) is False:
        return erro(nfce.get("mensagem") or "A NFC-e não faz parte do plano da loja.")
    vid = config("ultima_venda_id")
    v = db().execute("SELECT * FROM vendas WHERE id = ?", (vid,)).fetchone() if vid else None
    if v is None or v["situacao"] == "aberta":
        return erro("Nenhuma venda concluída para emitir a nota.")
    if v["situacao"] == "cancelada":
        return erro("Esta venda foi cancelada.")
    n = _nota(vid)
    if n is not None and n["situacao"] in PENDENTES:
        _transmitir(n)
    elif n is None or n["situacao"] == "REJEITADA":
        problema = _emitir(v, n)
        if problema:
            return erro(problema)
    n = _nota(vid)
    definir_config("nfce_ultima_id", n["id"])
    valida = n["situacao"] in ("AUTORIZADA",) + PENDENTES
    return ok(situacao=n["situacao"], numero=n["numero"], serie=n["serie"], chave=n["chave"],
              atencao=n["situacao"] != "AUTORIZADA", motivo=n["motivo"], danfe_texto=_texto_danfe(n) if valida else "")


def nfce_transmitir_pendentes():
    notas = db().execute("SELECT * FROM nfce_notas WHERE situacao IN (?, ?) ORDER BY id", PENDENTES).fetchall()
    transmitidas = 0
    for n in notas:
        if not _transmitir(n):
            break
        transmitidas += 1
    if notas and not transmitidas:
        return erro("A SEFAZ não respondeu. As notas continuam guardadas; tente de novo mais tarde.")
    return ok(transmitidas=transmitidas, restantes=_pendentes())


def nfce_cancelar_venda(venda_id, motivo):
    """Cancela na SEFAZ a nota da venda (ponte_venda chama antes de cancelar a venda): None quando a
    venda pode seguir para o cancelamento, ou o texto do problema."""
    n = _nota(venda_id)
    if n is None:
        return None
    if n["situacao"] in PENDENTES and not _transmitir(n):
        return "A SEFAZ não respondeu e a nota desta venda ainda não foi transmitida. Tente de novo mais tarde."
    n = _nota(venda_id)
    if n["situacao"] != "AUTORIZADA":
        return None
    try:
        chave_privada, cert = _certificado()
    except ValueError as e:
        return str(e)
    chave = n["chave"]
    inf = ET.Element("infEvento", Id=f"ID110111{chave}01")
    for tag, valor in (("cOrgao", chave[:2]), ("tpAmb", 1 if n["ambiente"] == "producao" else 2),
                       ("CNPJ", chave[6:20]), ("chNFe", chave),
                       ("dhEvento", datetime.now().astimezone().replace(microsecond=0).isoformat()),
                       ("tpEvento", "110111"), ("nSeqEvento", 1), ("verEvento", "1.00")):
        _elemento(inf, tag, valor)
    det = _elemento(inf, "detEvento", versao="1.00")
    _elemento(det, "descEvento", "Cancelamento")
    _elemento(det, "nProt", n["protocolo"])
    _elemento(det, "xJust", motivo)
    xml, _ = assinar("evento", inf, chave_privada, cert, versao="1.00")
    try:
        ret = _sefaz("/nfce/evento", xml)
    except SefazSemResposta:
        return "A SEFAZ não respondeu; a nota continua autorizada. Tente cancelar de novo mais tarde."
    if _campo(ret, "cStat") not in ("135", "155"):
        return f"A SEFAZ recusou o cancelamento da nota: {_campo(ret, 'xMotivo')}"
    db().execute("UPDATE nfce_notas SET situacao = 'CANCELADA', motivo = ? WHERE id = ?",
                 (f"{_campo(ret, 'cStat')} - {_campo(ret, 'xMotivo')} ({_campo(ret, 'nProt')})", n["id"]))
    _marcar_venda(_nota(venda_id))
    return None


# ---- DANFE NFC-e (58 mm, 32 colunas) ----
def _quando(iso):
    return datetime.fromisoformat(iso).strftime("%d/%m/%Y %H:%M:%S") if iso else ""


def _texto_danfe(n):
    v = db().execute("SELECT * FROM vendas WHERE id = ?", (n["venda_id"],)).fetchone()
    itens, pagamentos = venda._itens(v["id"]), venda._pagamentos(v["id"])
    traco, linha = "-" * 32, venda._linha

    def quebrado(texto, centro=True):
        return [t.center(32) if centro else t for t in textwrap.wrap(texto, 32)]

    linhas = quebrado(config("loja_nome") or config("certificado_titular"))
    linhas += quebrado("CNPJ " + _cnpj(n["chave"][6:20]))
    linhas += quebrado(", ".join(x for x in (config("loja_endereco"), config("loja_cidade") + "/" + config("loja_uf"))
                                 if x.strip("/")))
    linhas += [traco] + quebrado("Documento Auxiliar da Nota Fiscal de Consumidor Eletrônica") + [traco]
    for i in itens:
        linhas.append(f"{i['sequencia']:03d} {i['codigo']} {i['descricao']}"[:32])
        linhas.append(linha(f"  {quantidade(venda._d(i['quantidade']))} {i['unidade']} x "
                            f"{dinheiro(venda._d(i['preco']))}", dinheiro(venda._d(i["total"]))))
    linhas += [traco, linha("Qtde. total de itens", str(len(itens))),
               linha("Valor total R$", dinheiro(venda._d(v["total"]))), linha("FORMA PAGAMENTO", "VALOR PAGO R$")]
    linhas += [linha(p["descricao"], dinheiro(venda._d(p["valor"]))) for p in pagamentos]
    if venda._d(v["troco"]):
        linhas.append(linha("Troco R$", dinheiro(venda._d(v["troco"]))))
    grupos = [n["chave"][i:i + 4] for i in range(0, 44, 4)]
    linhas += [traco, "Consulte pela Chave de Acesso em", *quebrado(_url_sefaz() + "/nfce/consulta", False),
               " ".join(grupos[:6]).center(32), " ".join(grupos[6:]).center(32), traco]
    cliente = db().execute("SELECT * FROM clientes WHERE id = ?", (v["cliente_id"],)).fetchone()
    documento = _digitos(cliente["documento"]) if cliente else ""
    linhas += (quebrado(f"CONSUMIDOR {'CPF' if len(documento) == 11 else 'CNPJ'} {documento} {cliente['nome']}")
               if len(documento) in (11, 14) else ["CONSUMIDOR NÃO IDENTIFICADO".center(32)])
    linhas += [f"NFC-e nº {n['numero']:09d} Série {n['serie']:03d}", "Emissão " + _quando(n["emitida_em"])]
    if n["situacao"] == "AUTORIZADA":
        linhas += ["Protocolo de autorização", n["protocolo"], "Autorização " + _quando(n["autorizada_em"])]
    elif n["situacao"] == "CONTINGENCIA":
        linhas += ["EMITIDA EM CONTINGÊNCIA".center(32), "Pendente de autorização".center(32)]
    else:
        linhas += quebrado("Aguardando a autorização da SEFAZ")
    if n["ambiente"] != "producao":
        linhas += quebrado("EMITIDA EM AMBIENTE DE HOMOLOGAÇÃO - SEM VALOR FISCAL")
    return "\n".join(linhas)


def nfce_danfe_escpos():
    nid = config("nfce_ultima_id")
    n = db().execute("SELECT * FROM nfce_notas WHERE id = ?", (nid,)).fetchone() if nid else None
    if n is None or n["situacao"] not in ("AUTORIZADA",) + PENDENTES:
        return erro("Nenhuma NFC-e emitida para imprimir.")
    return ok(escpos=venda.escpos_cupom(_texto_danfe(n), n["qrcode"]))
