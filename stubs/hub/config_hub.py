#!/usr/bin/env python3
"""Stand-in for the remote configuration hub, which cannot be had here.

Serves the files of one folder the way MilefenRegistry asks for them: a POST whose JSON body is
{"token": ..., "fileName": ...} gets {"statusCode": 200, "responseBody": "<the file's text>"} when
the token is the one given at start and the folder holds that file; else another status code and
no body. Every request is logged with the file it asks for.

    python3 stubs/hub/config_hub.py FOLDER TOKEN [PORT]    (port 8090 by default, loopback only)
"""
import json
import os
import sys
from http.server import BaseHTTPRequestHandler, HTTPServer

folder, token = sys.argv[1], sys.argv[2]
port = int(sys.argv[3]) if len(sys.argv) > 3 else 8090


class Hub(BaseHTTPRequestHandler):
    def do_POST(self):
        request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or "{}")
        name = str(request.get("fileName"))
        path = os.path.join(folder, name)
        if request.get("token") != token:
            reply = {"statusCode": 401, "responseBody": None}
        elif name != os.path.basename(name) or not os.path.isfile(path):
            reply = {"statusCode": 404, "responseBody": None}
        else:
            with open(path, encoding="utf-8") as file:
                reply = {"statusCode": 200, "responseBody": file.read()}
        print(f"fileName={name} statusCode={reply['statusCode']}", flush=True)
        body = json.dumps(reply).encode()
        self.send_response(200)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, format, *args):
        pass


print(f"configuration hub stand-in on 127.0.0.1:{port}, serving {os.path.abspath(folder)}", flush=True)
HTTPServer(("127.0.0.1", port), Hub).serve_forever()
