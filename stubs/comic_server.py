#!/usr/bin/env python3
"""Stand-in for the comic site's JSON API, on python3's standard library alone.

    python3 stubs/comic_server.py PORT DIR

DIR holds one JSON file per comic, with the site's fields; its "img" names an image file in DIR.
/info.0.json answers the highest-numbered comic, /<n>/info.0.json comic n or 404, any other path
the file of that name in DIR or 404. "img" in an answer is an absolute URL on this server.
"""
import json
import mimetypes
import os
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def read_comics(folder):
    comics = {}
    for name in os.listdir(folder):
        if name.endswith(".json"):
            with open(os.path.join(folder, name), encoding="utf-8") as f:
                comic = json.load(f)
            comics[comic["num"]] = comic
    return comics


class ComicHandler(BaseHTTPRequestHandler):
    def do_GET(self):
        folder = self.server.folder
        match = re.fullmatch(r"/(?:(\d+)/)?info\.0\.json", self.path)
        if match:
            comics = read_comics(folder)
            num = int(match.group(1)) if match.group(1) else max(comics, default=None)
            if num not in comics:
                return self.send_error(404)
            comic = dict(comics[num], img="http://%s/%s" % (self.headers["Host"], comics[num]["img"]))
            return self.answer(json.dumps(comic).encode(), "application/json")
        path = os.path.join(folder, os.path.basename(self.path))
        if not os.path.isfile(path):
            return self.send_error(404)
        with open(path, "rb") as f:
            self.answer(f.read(), mimetypes.guess_type(path)[0] or "application/octet-stream")

    def answer(self, body, content_type):
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == "__main__":
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), ComicHandler)
    server.folder = sys.argv[2]
    server.serve_forever()
