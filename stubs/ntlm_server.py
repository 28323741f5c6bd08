#!/usr/bin/env python3
# A stand-in NTLM-protected web server for the tests (no package serves one): HTTP/1.1 on
# 127.0.0.1. Usage: ntlm_server.py [PORT (8088)] [SMB_CONF (the DC's, so the challenge names its
# domain)]. Each connection gets its own Samba `ntlm_auth --helper-protocol=squid-2.5-ntlmssp`
# (needs winbindd of the stubs/dc.sh DC):
# Type 1 -> 401 with the Type 2; Type 3 -> 200 "Hello DOMAIN\user" on AF, else 401.
import socketserver, subprocess, sys
from http.server import BaseHTTPRequestHandler


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'
    helper = None

    def finish(self):
        super().finish()
        if self.helper:
            self.helper.kill()
            self.helper.wait()

    def ask(self, line):
        if not self.helper:
            self.helper = subprocess.Popen(
                ['ntlm_auth', '--helper-protocol=squid-2.5-ntlmssp'] + CONF,
                stdin=subprocess.PIPE, stdout=subprocess.PIPE, universal_newlines=True)
        self.helper.stdin.write(line + '\n')
        self.helper.stdin.flush()
        return self.helper.stdout.readline().strip()

    def read_body(self):
        if 'chunked' in self.headers.get('Transfer-Encoding', '').lower():
            while True:
                n = int(self.rfile.readline().split(b';')[0].strip() or b'0', 16)
                self.rfile.read(n + 2 if n else 0)
                if not n:
                    while self.rfile.readline().strip():
                        pass
                    return
        self.rfile.read(int(self.headers.get('Content-Length') or 0))

    def reply(self, code, body, auth=None):
        data = body.encode()
        self.send_response(code)
        if auth:
            self.send_header('WWW-Authenticate', auth)
        self.send_header('Content-Type', 'text/plain')
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        self.read_body()
        auth = self.headers.get('Authorization', '').split()
        if len(auth) != 2 or auth[0] != 'NTLM':
            return self.reply(401, 'NTLM authentication required\n', 'NTLM')
        kind = 'YR' if auth[1].startswith('TlRMTVNTUAABAAAA') else 'KK'
        ans = self.ask(kind + ' ' + auth[1])
        if ans.startswith('TT '):
            return self.reply(401, 'challenge\n', 'NTLM ' + ans[3:])
        if ans.startswith('AF '):
            return self.reply(200, 'Hello %s\n' % ans[3:])
        if self.helper:
            self.helper.kill()
            self.helper.wait()
            self.helper = None
        self.reply(401, 'Access denied: %s\n' % ans, 'NTLM')

    do_POST = do_PUT = do_DELETE = do_GET


class Server(socketserver.ThreadingMixIn, socketserver.TCPServer):
    allow_reuse_address = True
    daemon_threads = True


if __name__ == '__main__':
    CONF = ['--configfile=' + sys.argv[2]] if len(sys.argv) > 2 else []
    Server(('127.0.0.1', int(sys.argv[1]) if len(sys.argv) > 1 else 8088), Handler).serve_forever()
