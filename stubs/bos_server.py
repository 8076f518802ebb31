#!/usr/bin/env python3
"""Stand-in for the BOS server, which can't be had here: a small working replacement for the
parts that the app calls, not the real server.

- POST /app/login/login.aspx: the login form; the result is the status line's reason phrase,
  "userCode/userPms/encCode/userHp/allowHp/bikeinfoPms", or "-1/<reason>".
- POST /app/upload/upload.aspx?userCode=..&encCode=..: stores the body, answers the image's code.
- GET of any other path: the file of that path under the files folder, else 404.

Users come from users.txt beside this file, one a line:
id|password|userCode|userPms|userHp|allowHp|bikeinfoPms

Usage: python3 stubs/bos_server.py [port, 8080] [files folder, the current one]
"""
import hashlib
import os
import sys
import tempfile
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, unquote, urlsplit

FIELDS = ("id", "password", "userCode", "userPms", "userHp", "allowHp", "bikeinfoPms")


def load_users(path):
    users = {}
    with open(path, encoding="utf-8") as f:
        for line in f:
            if line.strip() and not line.startswith("#"):
                user = dict(zip(FIELDS, line.rstrip("\n").split("|")))
                users[user["id"]] = user
    return users


def enc_code(user):
    """The code that stands in for the password at auto-login: a hash of the user, not the password."""
    text = "|".join((user["id"], user["userCode"], user["password"]))
    return hashlib.sha256(text.encode("utf-8")).hexdigest()[:32]


class Handler(BaseHTTPRequestHandler):
    def answer(self, code, reason=None, body=b""):
        self.send_response(code, reason)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_POST(self):
        url = urlsplit(self.path)
        data = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        if url.path.lower() == "/app/login/login.aspx":
            self.login(parse_qs(data.decode("utf-8"), keep_blank_values=True))
        elif url.path.lower() == "/app/upload/upload.aspx":
            self.upload(parse_qs(url.query), data)
        else:
            self.answer(404)

    def login(self, form):
        if "uid" not in form:
            return self.answer(400)
        field = lambda name: form.get(name, [""])[0]
        user = self.server.users.get(field("uid"))
        if user is None:
            return self.answer(200, "-1/Unknown ID")
        if field("isAutoLogin") == "yes":
            ok = field("pwdenc") == enc_code(user)
        else:
            ok = field("pwd") == user["password"]
        if not ok:
            return self.answer(200, "-1/Wrong password")
        self.answer(200, "/".join((user["userCode"], user["userPms"], enc_code(user),
                                   user["userHp"], user["allowHp"], user["bikeinfoPms"])))

    def upload(self, query, data):
        code, enc = query.get("userCode", [""])[0], query.get("encCode", [""])[0]
        known = any(u["userCode"] == code and enc_code(u) == enc for u in self.server.users.values())
        if not data or not known:
            return self.answer(400)
        with self.server.lock:
            self.server.uploaded += 1
            number = self.server.uploaded
        with open(os.path.join(self.server.uploads, "%d.jpg" % number), "wb") as f:
            f.write(data)
        self.answer(200, body=str(number).encode())

    def do_GET(self):
        root = self.server.files
        path = os.path.realpath(os.path.join(root, unquote(urlsplit(self.path).path).lstrip("/")))
        if not path.startswith(root + os.sep) or not os.path.isfile(path):
            return self.answer(404)
        with open(path, "rb") as f:
            self.answer(200, body=f.read())


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(("127.0.0.1", port), Handler)
    server.users = load_users(os.path.join(os.path.dirname(os.path.abspath(__file__)), "users.txt"))
    server.files = os.path.realpath(sys.argv[2] if len(sys.argv) > 2 else ".")
    server.uploads = tempfile.mkdtemp(prefix="bos-uploads-")
    server.uploaded = 0
    server.lock = threading.Lock()
    print("BOS stand-in on http://127.0.0.1:%d, files from %s, uploads into %s" % (port, server.files, server.uploads), flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
