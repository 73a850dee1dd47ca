#!/usr/bin/env python3
"""Stand-in for SEFAZ's NFC-e authorizer: the state tax office's web services that authorize a
consumer invoice (NFC-e, model 65) and register its cancellation, and the public page its QR code
opens. These machines have no such server; this one keeps the notes in memory, checks what it
receives, and answers as the authorizer does: an authorization with a protocol number, or a
rejection with its code and reason.

    python3 stubs/sefaz.py --porta N        (127.0.0.1; N = 0 picks a free port; prints "porta N")

The phone takes the address from its config key 'sefaz_url' (or the environment variable
BALCAO_SEFAZ_URL). XML in and out, namespace http://www.portalfiscal.inf.br/nfe; the reduced note
layout and the signature are the phone's (top of src/main/python/ponte_fiscal.py): enveloped
XMLDSig, SHA-256 digest of the signed element and RSA-SHA256 of SignedInfo, each canonicalised
alone with C14N 2.0 (Python's xml.etree canonicalize), its default namespace declared on it.
  POST /nfce/autorizacao  <NFe>    -> <protNFe><infProt> tpAmb chNFe dhRecbto nProt digVal cStat xMotivo
      checks, in order: well-formed with the needed fields (225); Id = "NFe" + the key and the key's
      fields = ide/emit (502); the key's check digit, mod 11 (253); signature method (298), digest and
      RSA signature with the certificate in KeyInfo (297); certificate validity (291); certificate
      CNPJ base = emitter's (213); items total = vProd = vNF (564); payments minus change = vNF (865).
      100 authorized; 204 this key was authorized before (its protocol comes back); 539 the number
      was authorized under another key.
  POST /nfce/evento       <evento> (cancellation, tpEvento 110111)
      -> <retEvento><infEvento> tpAmb chNFe cStat xMotivo nProt: 135 registered; 217 unknown note,
      222 protocol differs, 573 already cancelled, 225 reason shorter than 15, 297/298 signature.
  GET  /nfce/consulta?chave=K   and   GET /nfce/qrcode?p=K|…   -> plain text: the note's situation.
"""
import argparse
import base64
import hashlib
import threading
import xml.etree.ElementTree as ET
from datetime import datetime, timezone
from decimal import Decimal, InvalidOperation
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse
from xml.sax.saxutils import escape

from cryptography import x509
from cryptography.exceptions import InvalidSignature
from cryptography.hazmat.primitives import hashes
from cryptography.hazmat.primitives.asymmetric import padding

NFE = "http://www.portalfiscal.inf.br/nfe"
DSIG = "http://www.w3.org/2000/09/xmldsig#"
C14N2 = "http://www.w3.org/2010/xml-c14n2"
RSA_SHA256 = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256"
SHA256 = "http://www.w3.org/2001/04/xmlenc#sha256"
notas = {}      # chave -> {situacao "autorizada"|"cancelada", nProt, dhRecbto, digVal}
numeros = {}    # (CNPJ, série, número, tpAmb) -> chave autorizada
contador = [0]
trava = threading.Lock()


class Rejeicao(Exception):
    def __init__(self, cstat, motivo, **extra):
        super().__init__(motivo)
        self.cstat, self.motivo, self.extra = cstat, motivo, extra


def agora():
    return datetime.now(timezone.utc).astimezone()


def dv(chave43):
    soma = sum(int(c) * (2 + i % 8) for i, c in enumerate(reversed(chave43)))
    return "0" if soma % 11 < 2 else str(11 - soma % 11)


def sem_ns(e):
    copia = ET.Element(e.tag.rpartition("}")[2], e.attrib)
    copia.text = e.text
    for filho in e:
        f = sem_ns(filho)
        f.tail = filho.tail
        copia.append(f)
    return copia


def c14n(e):
    """C14N 2.0 do elemento sozinho, com o seu namespace padrão declarado nele."""
    copia = sem_ns(e)
    copia.set("xmlns", e.tag[1:].partition("}")[0])
    return ET.canonicalize(ET.tostring(copia, encoding="unicode"))


def texto(pai, caminho):
    """Texto de pai/a/b (namespace da NFe); falta -> 225."""
    e = pai.find("/".join(f"{{{NFE}}}{p}" for p in caminho.split("/")))
    if e is None or e.text is None:
        raise Rejeicao(225, f"Rejeição: Falha no Schema XML ({caminho})")
    return e.text


def cnpj_do_certificado(cert):
    nomes = cert.subject.get_attributes_for_oid(x509.NameOID.COMMON_NAME)
    fim = (nomes[0].value if nomes else "").rpartition(":")[2]
    return "".join(c for c in fim if c.isdigit())


def verificar(raiz, inf):
    """Confere a assinatura enveloped de inf; devolve o certificado de KeyInfo."""
    sig = raiz.find(f"{{{DSIG}}}Signature")
    ds = lambda caminho: "/".join(f"{{{DSIG}}}{p}" for p in caminho.split("/"))  # noqa: E731
    si = sig.find(ds("SignedInfo")) if sig is not None else None
    if si is None:
        raise Rejeicao(298, "Rejeição: Assinatura difere do padrão do Sistema")
    ref = si.find(ds("Reference"))
    metodos = (si.find(ds("CanonicalizationMethod")), si.find(ds("SignatureMethod")),
               ref.find(ds("DigestMethod")) if ref is not None else None)
    if (None in metodos or [m.get("Algorithm") for m in metodos] != [C14N2, RSA_SHA256, SHA256]
            or ref.get("URI") != "#" + (inf.get("Id") or "")):
        raise Rejeicao(298, "Rejeição: Assinatura difere do padrão do Sistema")
    try:
        cert = x509.load_der_x509_certificate(base64.b64decode(sig.findtext(ds("KeyInfo/X509Data/X509Certificate"))))
        valor = base64.b64decode(sig.findtext(ds("SignatureValue")))
    except (ValueError, TypeError):
        raise Rejeicao(298, "Rejeição: Assinatura difere do padrão do Sistema")
    digest = base64.b64encode(hashlib.sha256(c14n(inf).encode("utf-8")).digest()).decode("ascii")
    if digest != ref.findtext(ds("DigestValue")):
        raise Rejeicao(297, "Rejeição: Assinatura difere do calculado")
    try:
        cert.public_key().verify(valor, c14n(si).encode("utf-8"), padding.PKCS1v15(), hashes.SHA256())
    except (InvalidSignature, TypeError, ValueError):
        raise Rejeicao(297, "Rejeição: Assinatura difere do calculado")
    antes = getattr(cert, "not_valid_before_utc", None) or cert.not_valid_before.replace(tzinfo=timezone.utc)
    depois = getattr(cert, "not_valid_after_utc", None) or cert.not_valid_after.replace(tzinfo=timezone.utc)
    if not antes <= datetime.now(timezone.utc) <= depois:
        raise Rejeicao(291, "Rejeição: Certificado Assinatura Data Validade")
    return cert, digest


def valor(t):
    try:
        return Decimal(t)
    except InvalidOperation:
        raise Rejeicao(225, f"Rejeição: Falha no Schema XML (valor {t})")


def autorizar(corpo):
    try:
        raiz = ET.fromstring(corpo)
    except ET.ParseError:
        raise Rejeicao(225, "Rejeição: Falha no Schema XML")
    inf = raiz.find(f"{{{NFE}}}infNFe")
    if raiz.tag != f"{{{NFE}}}NFe" or inf is None:
        raise Rejeicao(225, "Rejeição: Falha no Schema XML (NFe/infNFe)")
    chave = (inf.get("Id") or "")[3:]
    campos = {c: texto(inf, "ide/" + c)
              for c in ("cUF", "cNF", "mod", "serie", "nNF", "dhEmi", "tpEmis", "cDV", "tpAmb")}
    cnpj = texto(inf, "emit/CNPJ")
    montada = (f"{campos['cUF']:0>2}{campos['dhEmi'][2:4]}{campos['dhEmi'][5:7]}{cnpj:0>14}{campos['mod']:0>2}"
               f"{campos['serie']:0>3}{campos['nNF']:0>9}{campos['tpEmis']}{campos['cNF']:0>8}{campos['cDV']}")
    if not inf.get("Id", "").startswith("NFe") or len(chave) != 44 or not chave.isdigit() or chave != montada:
        raise Rejeicao(502, "Rejeição: Erro na Chave de Acesso - Campo Id não corresponde à concatenação dos "
                            "campos correspondentes", chave=chave)
    if dv(chave[:43]) != chave[43]:
        raise Rejeicao(253, "Rejeição: Digito Verificador da chave de acesso composta inválida", chave=chave)
    cert, digest = verificar(raiz, inf)
    if cnpj_do_certificado(cert)[:8] != cnpj[:8]:
        raise Rejeicao(213, "Rejeição: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital")
    itens = sum((valor(p.findtext(f"{{{NFE}}}vProd") or "0")
                 for p in inf.iter(f"{{{NFE}}}prod")), Decimal(0))
    vnf = valor(texto(inf, "total/ICMSTot/vNF"))
    if itens != valor(texto(inf, "total/ICMSTot/vProd")) or itens != vnf:
        raise Rejeicao(564, "Rejeição: Total do Produto / Serviço difere do somatório dos itens")
    pago = sum((valor(v.text or "0") for v in inf.iter(f"{{{NFE}}}vPag")), Decimal(0))
    troco = valor(inf.findtext(f"{{{NFE}}}pag/{{{NFE}}}vTroco") or "0")
    if pago - troco < vnf:
        raise Rejeicao(865, "Rejeição: Total dos pagamentos menor que o total da nota")
    if chave in notas:
        n = notas[chave]
        raise Rejeicao(204, "Rejeição: Duplicidade de NF-e", chave=chave, nProt=n["nProt"], dhRecbto=n["dhRecbto"])
    numero = (cnpj, campos["serie"], campos["nNF"], campos["tpAmb"])
    if numero in numeros:
        raise Rejeicao(539, "Rejeição: Duplicidade de NF-e, com diferença na Chave de Acesso")
    contador[0] += 1
    nprot = f"1{campos['cUF']:0>2}{agora():%y}{contador[0]:010d}"
    notas[chave] = {"situacao": "autorizada", "nProt": nprot, "dhRecbto": agora().isoformat(timespec="seconds"),
                    "digVal": digest, "tpAmb": campos["tpAmb"]}
    numeros[numero] = chave
    return chave, campos["tpAmb"], 100, "Autorizado o uso da NF-e", notas[chave]


def checar(funcao, corpo):
    """funcao(corpo), com um campo fora do formato virando a rejeição de schema."""
    try:
        return funcao(corpo)
    except (ValueError, TypeError, AttributeError) as e:
        raise Rejeicao(225, f"Rejeição: Falha no Schema XML ({e})")


def prot_nfe(corpo):
    try:
        chave, tp_amb, cstat, motivo, n = checar(autorizar, corpo)
    except Rejeicao as r:
        chave, tp_amb, cstat, motivo, n = r.extra.get("chave", ""), "", r.cstat, r.motivo, r.extra
        n = dict(n, dhRecbto=n.get("dhRecbto") or agora().isoformat(timespec="seconds"))
    return (f'<protNFe xmlns="{NFE}" versao="4.00"><infProt><tpAmb>{tp_amb}</tpAmb><chNFe>{chave}</chNFe>'
            f'<dhRecbto>{n["dhRecbto"]}</dhRecbto><nProt>{n.get("nProt", "")}</nProt><digVal>{n.get("digVal", "")}'
            f'</digVal><cStat>{cstat}</cStat><xMotivo>{escape(motivo)}</xMotivo></infProt></protNFe>')


def cancelar(corpo):
    try:
        raiz = ET.fromstring(corpo)
    except ET.ParseError:
        raise Rejeicao(225, "Rejeição: Falha no Schema XML")
    inf = raiz.find(f"{{{NFE}}}infEvento")
    if inf is None:
        raise Rejeicao(225, "Rejeição: Falha no Schema XML (evento/infEvento)")
    chave, tipo = texto(inf, "chNFe"), texto(inf, "tpEvento")
    if tipo != "110111" or inf.get("Id") != f"ID{tipo}{chave}{int(texto(inf, 'nSeqEvento')):02d}":
        raise Rejeicao(225, "Rejeição: Falha no Schema XML (evento de cancelamento)")
    if len(texto(inf, "detEvento/xJust").strip()) < 15:
        raise Rejeicao(225, "Rejeição: Falha no Schema XML (xJust com menos de 15 caracteres)")
    cert, _ = verificar(raiz, inf)
    if cnpj_do_certificado(cert)[:8] != texto(inf, "CNPJ")[:8]:
        raise Rejeicao(213, "Rejeição: CNPJ-Base do Emitente difere do CNPJ-Base do Certificado Digital")
    n = notas.get(chave)
    if n is None:
        raise Rejeicao(217, "Rejeição: NF-e não consta na base de dados da SEFAZ")
    if n["situacao"] == "cancelada":
        raise Rejeicao(573, "Rejeição: Duplicidade de Evento")
    if texto(inf, "detEvento/nProt") != n["nProt"]:
        raise Rejeicao(222, "Rejeição: Protocolo de Autorização de Uso difere do cadastrado")
    contador[0] += 1
    n.update(situacao="cancelada", cancelamento=f"1{chave[:2]}{agora():%y}{contador[0]:010d}")
    return chave, n["cancelamento"]


def ret_evento(corpo):
    try:
        chave, nprot = checar(cancelar, corpo)
        cstat, motivo = 135, "Evento registrado e vinculado a NF-e"
    except Rejeicao as r:
        chave, nprot, cstat, motivo = "", "", r.cstat, r.motivo
    return (f'<retEvento xmlns="{NFE}" versao="1.00"><infEvento><chNFe>{chave}</chNFe><cStat>{cstat}</cStat>'
            f'<xMotivo>{escape(motivo)}</xMotivo><nProt>{nprot}</nProt>'
            f'<dhRegEvento>{agora().isoformat(timespec="seconds")}</dhRegEvento></infEvento></retEvento>')


def consulta(consulta_url):
    q = parse_qs(consulta_url)
    chave = (q.get("chave") or q.get("p") or [""])[0].split("|")[0]
    n = notas.get(chave)
    if n is None:
        return f"NFC-e {chave}: não consta na base de dados da SEFAZ."
    return f"NFC-e {chave}: {'cancelada' if n['situacao'] == 'cancelada' else 'autorizada'}, protocolo {n['nProt']}."


class Sefaz(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        if url.path in ("/nfce/consulta", "/nfce/qrcode"):
            with trava:
                self.responder(200, consulta(url.query), "text/plain")
        else:
            self.responder(404, "Caminho desconhecido.", "text/plain")

    def do_POST(self):
        corpo = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        tratar = {"/nfce/autorizacao": prot_nfe, "/nfce/evento": ret_evento}.get(urlparse(self.path).path)
        if tratar is None:
            self.responder(404, "Caminho desconhecido.", "text/plain")
            return
        with trava:
            self.responder(200, tratar(corpo), "application/xml")

    def responder(self, status, texto_resposta, tipo):
        saida = texto_resposta.encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", f"{tipo}; charset=utf-8")
        self.send_header("Content-Length", str(len(saida)))
        self.end_headers()
        self.wfile.write(saida)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    argumentos = argparse.ArgumentParser(description="Autorizador da NFC-e da SEFAZ (substituto para testes)")
    argumentos.add_argument("--porta", type=int, required=True)
    servidor = ThreadingHTTPServer(("127.0.0.1", argumentos.parse_args().porta), Sefaz)
    print(f"porta {servidor.server_address[1]}", flush=True)
    servidor.serve_forever()
