#!/usr/bin/env python3
"""Local HTTP server for example/network.jsonl: python3 example/server.py [port] (default 8765), on 127.0.0.1.

/echo...      any method: answers JSON with the method, the path and query, the headers and the body (its first
              300 characters).
/file/N       GET: N bytes (byte i is i % 256), honouring "Range: bytes=P-" (206); ?stall=S sends the first half
              of a whole-file reply, then waits S seconds before the rest (time to pause or cancel a download).
/status/C     any method: answers HTTP status C.
"""
import json
import sys
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse


class Handler(BaseHTTPRequestHandler):
    def handle_any(self):
        url = urlparse(self.path)
        body = self.rfile.read(int(self.headers.get('Content-Length') or 0))
        if url.path.startswith('/status/'):
            self.send_error(int(url.path[8:]))
        elif url.path.startswith('/file/'):
            self.send_file(int(url.path[6:]), parse_qs(url.query))
        else:
            reply = json.dumps({'method': self.command, 'path': self.path, 'headers': dict(self.headers),
                                'body': body.decode('utf-8', 'replace')[:300]}).encode()
            self.send_response(200)
            self.send_header('Content-Type', 'application/json')
            self.send_header('Content-Length', str(len(reply)))
            self.end_headers()
            self.wfile.write(reply)

    def send_file(self, size, query):
        start = int((self.headers.get('Range') or 'bytes=0-')[6:].split('-')[0])
        data = bytes(i % 256 for i in range(start, size))
        self.send_response(206 if start else 200)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        half = len(data) // 2 if 'stall' in query and not start else len(data)
        self.wfile.write(data[:half])
        self.wfile.flush()
        if half < len(data):
            time.sleep(float(query['stall'][0]))
            self.wfile.write(data[half:])

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


if __name__ == '__main__':
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8765
    print('serving on 127.0.0.1:%d' % port, flush=True)
    ThreadingHTTPServer(('127.0.0.1', port), Handler).serve_forever()
