#!/usr/bin/env python3
"""Stand-in do painel de sinalização (o backend do MPlayer): NÃO é o servidor real.

Escrito a partir das chamadas do app (network/ApiService.kt, DownloadManager e os modelos em model/),
só para o app rodar aqui de ponta a ponta. Guarda um registro por tela (hardware_id) em memória e
responde a partir dele e dos arquivos da pasta de dados.

Uso: python3 stubs/painel.py [porta] [pasta de dados]     (127.0.0.1:8000 e stubs/dados/ por padrão)

Lado do operador (o que a página do painel faz), por exemplo com curl -X POST:
  /painel/ativar/{codigo}                                  pareia a tela que mostra esse código
  /painel/desativar/{hardware_id}                          marca a tela como inativa
  /painel/comando/{hardware_id}/{restart_device|reset_device}  enfileira o comando para o próximo sync
"""
import hashlib
import json
import os
import random
import sys
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PORTA = int(sys.argv[1]) if len(sys.argv) > 1 else 8000
DADOS = os.path.realpath(sys.argv[2] if len(sys.argv) > 2 else os.path.join(os.path.dirname(__file__), "dados"))
COMANDOS = ("restart_device", "reset_device")

telas = {}  # hardware_id -> {"ativo", "codigo", "ponto", "comandos"}
trava = threading.Lock()


def md5(caminho):
    with open(caminho, "rb") as f:
        return hashlib.md5(f.read()).hexdigest()


def arquivo_de_dados(relativo):
    """Caminho dentro da pasta de dados, ou None se sair dela."""
    caminho = os.path.realpath(os.path.join(DADOS, relativo))
    return caminho if caminho.startswith(DADOS + os.sep) else None


def montar_playlist(tela):
    caminho = os.path.join(DADOS, "playlist.json")
    with open(caminho, "rb") as f:
        bruto = f.read()
    itens = json.loads(bruto)
    for item in itens:
        # arquivo do item: a url, ou o único arquivo do template (servido em storage/)
        arquivos = [item["url"]] if item.get("url") else ["storage/" + p for p in item.get("template_files") or []]
        if len(arquivos) == 1:
            local = arquivo_de_dados(arquivos[0])
            if local and os.path.isfile(local):
                item["hash"] = md5(local)
    return {"ponto_info": tela["ponto"], "playlist_hash": hashlib.md5(bruto).hexdigest(), "playlist": itens}


class Painel(BaseHTTPRequestHandler):

    def responder(self, codigo, corpo=None, bruto=None):
        dados = bruto if bruto is not None else json.dumps(corpo if corpo is not None else {}).encode()
        self.send_response(codigo)
        self.send_header("Content-Type", "application/octet-stream" if bruto is not None else "application/json")
        self.send_header("Content-Length", str(len(dados)))
        self.end_headers()
        self.wfile.write(dados)

    def ler_corpo(self):
        tamanho = int(self.headers.get("Content-Length") or 0)
        return json.loads(self.rfile.read(tamanho) or b"{}")

    def do_POST(self):
        partes = self.path.split("?")[0].strip("/").split("/")
        with trava:
            if partes[:2] == ["api", "player"]:
                self.post_app(partes[2:])
            elif partes[0] == "painel":
                self.post_operador(partes[1:])
            else:
                self.responder(404, {"erro": "não encontrado"})

    def post_app(self, p):
        if p == ["gerar-codigo"]:
            hw = self.ler_corpo()["hardware_id"]
            tela = telas.setdefault(hw, {"ativo": False, "comandos": {}})
            tela["codigo"] = "%06d" % random.randint(0, 999999)
            print(f"[painel] código de ativação {tela['codigo']} para a tela {hw}", flush=True)
            self.responder(200, {"ativo": tela["ativo"], "codigo": tela["codigo"], "identifier": hw, "expires_in": 600})
        elif p == ["checar-ativacao"]:
            hw = self.ler_corpo()["hardware_id"]
            self.responder(200, {"ativo": telas.get(hw, {}).get("ativo", False)})
        elif len(p) == 3 and p[0] == "sync" and p[2] == "logs":
            corpo = self.ler_corpo()
            print(f"[painel] {len(corpo.get('logs', []))} exibições da tela {p[1]}", flush=True)
            for log in corpo.get("logs", []):
                print(f"[painel]   {log}", flush=True)
            print(f"[painel]   telemetria: {corpo.get('telemetria')}", flush=True)
            self.responder(200, {"ok": True})
        elif len(p) == 2 and p[0] == "logdevice":
            print(f"[painel] log do dispositivo {p[1]}:\n{self.ler_corpo().get('log', '')}", flush=True)
            self.responder(200, {"ok": True})
        else:
            self.responder(404, {"erro": "não encontrado"})

    def post_operador(self, p):
        if len(p) == 2 and p[0] == "ativar":
            hw = next((h for h, t in telas.items() if t.get("codigo") == p[1]), None)
            if hw is None:
                return self.responder(404, {"erro": "código desconhecido"})
            tela = telas[hw]
            numero = list(telas).index(hw) + 1
            tela["ativo"] = True
            tela.setdefault("ponto", {"id": numero, "hardware_id": hw, "nome_ponto": f"Ponto {numero}"})
            print(f"[painel] tela {hw} pareada como {tela['ponto']['nome_ponto']}", flush=True)
            self.responder(200, tela["ponto"])
        elif len(p) == 2 and p[0] == "desativar" and p[1] in telas:
            telas[p[1]]["ativo"] = False
            self.responder(200, {"hardware_id": p[1], "ativo": False})
        elif len(p) == 3 and p[0] == "comando" and p[1] in telas and p[2] in COMANDOS:
            telas[p[1]]["comandos"][p[2]] = True
            self.responder(200, {"hardware_id": p[1], "comandos": telas[p[1]]["comandos"]})
        else:
            self.responder(404, {"erro": "não encontrado"})

    def do_GET(self):
        partes = self.path.split("?")[0].strip("/").split("/")
        with trava:
            tela = telas.get(partes[-1]) if len(partes) == 4 else None
            if partes[:3] == ["api", "player", "playlist"] and len(partes) == 4:
                if not tela or not tela["ativo"]:
                    return self.responder(404, {"erro": "tela não pareada"})
                self.responder(200, montar_playlist(tela))
            elif partes[:3] == ["api", "player", "sync-app"] and len(partes) == 4:
                if not tela or "ponto" not in tela:
                    return self.responder(404, {"erro": "ponto não encontrado"})
                with open(os.path.join(DADOS, "config.json"), encoding="utf-8") as f:
                    config = json.load(f)
                comandos, tela["comandos"] = tela["comandos"], {}
                self.responder(200, {"ativo": tela["ativo"], "ponto_info": tela["ponto"], "config": config,
                                     "comandos": {c: comandos.get(c, False) for c in COMANDOS}})
            else:
                local = arquivo_de_dados("/".join(partes))
                if not local or not os.path.isfile(local):
                    return self.responder(404, {"erro": "arquivo não encontrado"})
                with open(local, "rb") as f:
                    self.responder(200, bruto=f.read())

    def log_message(self, formato, *args):
        print("[painel] " + formato % args, flush=True)


if __name__ == "__main__":
    print(f"[painel] stand-in do painel em http://127.0.0.1:{PORTA}/ com os dados de {DADOS}", flush=True)
    ThreadingHTTPServer(("127.0.0.1", PORTA), Painel).serve_forever()
