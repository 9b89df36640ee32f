"""Local stand-in for the servers the TenVault app talks to: the sync server,
the agent API, the update manifest host and the PC's pair-listen receiver.
For local runs and tests on this machine only. State is in memory, except
pair-listen bundles, which are written to DATA/pair-listen/latest.json.

Usage: python3 stubs/server.py [--host localhost] [--port 8095] [--data DIR]
"""

import argparse
import json
import os
import secrets
import sys
import threading
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

DEFAULT_DATA = os.path.join(os.path.dirname(os.path.abspath(__file__)), "data")
AGENT_PATH = "/tenvault/agent/api.php"
MANIFEST_PATH = "/android/latest.json"
PAIR_PATH = "/pair-listen"
GRANT_SECONDS = 3600

lock = threading.Lock()
devices = {}   # device_id -> {"token", "name", "space"}
spaces = {}    # space -> {item_id -> item}
requests = {}  # request_id -> {"device_id", "secret", "agent", "created_at"}
grants = []    # {"device_id", "secret", "agent", "expires_at"}
manifest = {}
data_dir = DEFAULT_DATA


class BadJson(Exception):
    pass


class Handler(BaseHTTPRequestHandler):
    server_version = "TenVaultStub/1"

    def log_message(self, fmt, *args):
        sys.stderr.write("%s %s\n" % (self.address_string(), fmt % args))

    def send_json(self, code, obj):
        body = json.dumps(obj).encode("utf-8")
        self.send_response(code)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def raw_body(self):
        n = int(self.headers.get("Content-Length") or 0)
        return self.rfile.read(n) if n > 0 else b""

    def json_body(self, raw=None):
        raw = self.raw_body() if raw is None else raw
        try:
            obj = json.loads(raw.decode("utf-8"))
        except (UnicodeDecodeError, ValueError):
            raise BadJson()
        if not isinstance(obj, dict):
            raise BadJson()
        return obj

    def path_only(self):
        return self.path.split("?", 1)[0]

    def do_GET(self):
        path = self.path_only()
        if path == MANIFEST_PATH:
            with lock:
                self.send_json(200, dict(manifest))
        elif path == PAIR_PATH:
            f = os.path.join(data_dir, "pair-listen", "latest.json")
            try:
                with open(f, "rb") as fh:
                    body = fh.read()
            except FileNotFoundError:
                return self.send_json(404, {"error": "no bundle received yet"})
            self.send_response(200)
            self.send_header("Content-Type", "application/json")
            self.send_header("Content-Length", str(len(body)))
            self.end_headers()
            self.wfile.write(body)
        else:
            self.send_json(404, {"error": "not found"})

    def do_PUT(self):
        if self.path_only() == MANIFEST_PATH:
            return self.guarded(self.put_manifest)
        self.send_json(404, {"error": "not found"})

    def do_POST(self):
        routes = {
            "/v1/device/register": self.register,
            "/v1/sync/push": self.push,
            "/v1/sync/pull": self.pull,
            AGENT_PATH: self.agent,
            MANIFEST_PATH: self.put_manifest,
            PAIR_PATH: self.pair_listen,
        }
        fn = routes.get(self.path_only())
        if fn is None:
            return self.send_json(404, {"error": "not found"})
        self.guarded(fn)

    def guarded(self, fn):
        try:
            fn()
        except BadJson:
            self.send_json(400, {"error": "invalid JSON body"})
        except (ValueError, TypeError):
            self.send_json(400, {"error": "bad field value"})

    # --- update manifest ---
    def put_manifest(self):
        body = self.json_body()
        with lock:
            manifest.clear()
            manifest.update(body)
            self.send_json(200, dict(manifest))

    # --- pair-listen receiver ---
    def pair_listen(self):
        raw = self.raw_body()
        self.json_body(raw)  # validate only; store the bytes as sent
        folder = os.path.join(data_dir, "pair-listen")
        with lock:
            os.makedirs(folder, exist_ok=True)
            tmp = os.path.join(folder, "latest.json.tmp")
            with open(tmp, "wb") as fh:
                fh.write(raw)
            os.replace(tmp, os.path.join(folder, "latest.json"))
        self.send_json(200, {"received": len(raw)})

    # --- sync API ---
    def register(self):
        body = self.json_body()
        device_id = secrets.token_hex(8)
        token = secrets.token_urlsafe(24)
        vault_key = body.get("vault_key")
        space = ("key", vault_key) if isinstance(vault_key, str) and vault_key else ("dev", device_id)
        with lock:
            devices[device_id] = {"token": token, "name": body.get("device_name", ""), "space": space}
            spaces.setdefault(space, {})
        self.send_json(200, {"device_id": device_id, "token": token})

    def sync_device(self, body):
        """Returns the device record if device_id/token match, else None (caller holds lock)."""
        dev = devices.get(str(body.get("device_id", "")))
        token = body.get("token")
        auth = self.headers.get("Authorization", "")
        if not token and auth.startswith("Bearer "):
            token = auth[len("Bearer "):]
        if dev is None or not token or not secrets.compare_digest(str(token), dev["token"]):
            return None
        return dev

    def push(self):
        body = self.json_body()
        items = body.get("items")
        if not isinstance(items, list):
            items = []
        clean = []
        for it in items:
            if not isinstance(it, dict) or not it.get("id"):
                continue
            clean.append({
                "id": str(it["id"]),
                "version": int(it.get("version") or 0),
                "nonce_b64": str(it.get("nonce_b64") or ""),
                "ciphertext_b64": str(it.get("ciphertext_b64") or ""),
                "deleted": bool(it.get("deleted", False)),
            })
        with lock:
            dev = self.sync_device(body)
            if dev is None:
                return self.send_json(401, {"error": "unknown device or bad token"})
            store = spaces[dev["space"]]
            stored = 0
            for item in clean:
                old = store.get(item["id"])
                if old is None or item["version"] > old["version"]:
                    store[item["id"]] = item
                    stored += 1
        self.send_json(200, {"ok": True, "stored": stored, "received": len(items)})

    def pull(self):
        body = self.json_body()
        with lock:
            dev = self.sync_device(body)
            if dev is None:
                return self.send_json(401, {"error": "unknown device or bad token"})
            items = [dict(i) for i in spaces[dev["space"]].values()]
        self.send_json(200, {"items": items})

    # --- agent API (errors: HTTP 200 with {"": false, "error": ...}) ---
    def agent(self):
        body = self.json_body()
        action = body.get("action")
        now = int(time.time())
        device_id = str(body.get("device_id", ""))
        with lock:
            if action == "request":
                if device_id not in devices:
                    return self.send_json(200, {"": False, "error": "unknown device"})
                rid = secrets.token_hex(8)
                requests[rid] = {"device_id": device_id, "secret": str(body.get("secret", "")),
                                 "agent": str(body.get("agent", "")), "created_at": now}
                return self.send_json(200, {"": True, "request_id": rid})
            if action not in ("list_pending", "decide", "list_grants"):
                return self.send_json(200, {"": False, "error": "unknown action"})
            dev = devices.get(device_id)
            token = body.get("token")
            if dev is None or not token or not secrets.compare_digest(str(token), dev["token"]):
                return self.send_json(200, {"": False, "error": "unknown device or bad token"})
            if action == "list_pending":
                out = [{"": rid, "secret": r["secret"], "agent": r["agent"], "created_at": r["created_at"]}
                       for rid, r in requests.items() if r["device_id"] == device_id]
                return self.send_json(200, {"": True, "requests": out})
            if action == "list_grants":
                grants[:] = [g for g in grants if g["expires_at"] > now]
                out = [{"secret": g["secret"], "agent": g["agent"], "expires_at": g["expires_at"]}
                       for g in grants if g["device_id"] == device_id]
                return self.send_json(200, {"": True, "grants": out})
            # decide
            rid = str(body.get("request_id", ""))
            decision = body.get("decision")
            req = requests.get(rid)
            if req is None or req["device_id"] != device_id:
                return self.send_json(200, {"": False, "error": "unknown request"})
            if decision not in ("approve", "deny"):
                return self.send_json(200, {"": False, "error": "decision must be approve or deny"})
            del requests[rid]
            if decision == "approve":
                grants.append({"device_id": device_id, "secret": req["secret"], "agent": req["agent"],
                               "expires_at": now + GRANT_SECONDS})
            return self.send_json(200, {"": True})


def main():
    global data_dir
    ap = argparse.ArgumentParser(description="TenVault local stand-in server")
    ap.add_argument("--host", default="localhost")
    ap.add_argument("--port", type=int, default=8095)
    ap.add_argument("--data", default=DEFAULT_DATA)
    args = ap.parse_args()
    data_dir = os.path.abspath(args.data)
    os.makedirs(data_dir, exist_ok=True)
    manifest.update({
        "versionCode": 15,
        "versionName": "0.1.14",
        "apk": "http://%s:%d/android/tenvault.apk" % (args.host, args.port),
        "notes": "",
    })
    srv = ThreadingHTTPServer((args.host, args.port), Handler)
    sys.stderr.write("stub server on http://%s:%d (data: %s)\n" % (args.host, args.port, data_dir))
    try:
        srv.serve_forever()
    except KeyboardInterrupt:
        pass
    finally:
        srv.server_close()


if __name__ == "__main__":
    main()
