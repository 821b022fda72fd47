#!/usr/bin/env python3
"""Stand-in for the app's web server, which can't be had here: answers the form POSTs of
AppConfig.URL_VER_UNIDAD and URL_ENVIAR_DATOS from the units in unidades.json.
Usage: python3 stubs/servidor.py [port]   (default 8765, the port AppConfig uses)"""
import json, os, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs

with open(os.path.join(os.path.dirname(os.path.abspath(__file__)), 'unidades.json'), encoding='utf-8') as f:
    unidades = {str(u['id']): u for u in json.load(f)}
movimientos = []
registro = threading.RLock()


def anotar(*partes):
    # One line at a time: requests are handled on several threads at once.
    with registro:
        print(*partes, flush=True)


def ver_unidad(form):
    unidad = unidades.get(form.get('id_unidad', ''))
    return {'success': True, 'data': unidad} if unidad else {'success': False}


def enviar_datos(form):
    unidad = unidades.get(form.get('id_unidad', ''))
    kilometraje = form.get('kilometraje', '')
    if not unidad or not kilometraje.isdecimal():
        return {'success': False}
    movimiento = {k: form.get(k, '') for k in ('id_unidad', 'estatus', 'comentario', 'kilometraje', 'id_usuario')}
    with registro:  # so that two sends at once get different numbers
        movimientos.append(movimiento)
        anotar('movimiento', len(movimientos), json.dumps(movimiento, ensure_ascii=False))
    unidad['kilometraje'] = kilometraje
    return {'success': True}


RUTAS = {'/ver_unidad': ver_unidad, '/enviar_datos': enviar_datos}


class Manejador(BaseHTTPRequestHandler):
    def do_POST(self):
        cuerpo = self.rfile.read(int(self.headers.get('Content-Length') or 0)).decode('utf-8')
        form = {k: v[0] for k, v in parse_qs(cuerpo, keep_blank_values=True).items()}
        anotar(self.path, json.dumps(form, ensure_ascii=False))
        ruta = RUTAS.get(self.path)
        if not ruta:
            return self.send_error(404)
        respuesta = json.dumps(ruta(form)).encode('utf-8')
        self.send_response(200)
        self.send_header('Content-Type', 'application/json; charset=utf-8')
        self.send_header('Content-Length', str(len(respuesta)))
        self.end_headers()
        self.wfile.write(respuesta)

    def log_message(self, *args):
        pass


if __name__ == '__main__':
    ThreadingHTTPServer(('localhost', int(sys.argv[1]) if len(sys.argv) > 1 else 8765), Manejador).serve_forever()
