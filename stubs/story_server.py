#!/usr/bin/env python3
"""Stand-in for the story server, which can't be had here.

Serves, from story_data.json beside it:
  /babyServer/GetStoryCategorysWithNewVersion?arg=<parentId>&arg=<clientVersion>
  /babyServer/GetStorysWithNewVersion?arg=<categoryId>&arg=<clientVersion>  (category 0: hot songs)
  /babyServer/SearchStorys?arg=<keyword>
  /upfiles/catapics/<icon>   a one-colour PNG of the category
  /songs/<id>.wav            the song: a tone of its duration
A list is {"Version":n,"Items":[...]} when its version is newer than the client's, else empty.
An unknown action or bad arguments get {"Code":n,"Message":"..."}.
Usage: python3 stubs/story_server.py [port]   (default 8170, on 127.0.0.1)
"""
import json, math, os, struct, sys, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit, parse_qs

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "story_data.json"), encoding="utf-8"))
CATEGORIES = {c["Id"]: c for c in DATA["Categories"]}
RATE = 8000
MEDIA_HOST = "audio.host.example"


def children(parent):
    return [c for c in DATA["Categories"] if c["ParentId"] == parent]


def medias_under(cid):
    own = [m for m in DATA["Medias"] if m["CategoryId"] == cid]
    return own + [m for c in children(cid) for m in medias_under(c["Id"])]


def category_item(c):
    return {"Id": c["Id"], "Title": c["Title"], "Total": len(medias_under(c["Id"])),
            "HasChild": bool(children(c["Id"])), "IconUrl": c["Icon"], "Version": c["Version"]}


def media_item(m):
    return {"Id": m["Id"], "Title": m["Title"], "Format": "wav", "Size": 44 + RATE * m["Duration"],
            "Duration": m["Duration"], "Url": "http://%s/songs/%d.wav" % (MEDIA_HOST, m["Id"])}


def versioned(version, client, items):
    return {"Version": version, "Items": items} if version > client else None


def categories(parent, client):
    if parent != 0 and parent not in CATEGORIES:
        raise ValueError("no category %d" % parent)
    version = DATA["RootVersion"] if parent == 0 else CATEGORIES[parent]["Version"]
    return versioned(version, client, [category_item(c) for c in children(parent)])


def stories(cid, client):
    if cid == 0:
        return versioned(DATA["HotVersion"], client, [media_item(m) for m in DATA["Medias"] if m["Hot"]])
    if cid not in CATEGORIES:
        raise ValueError("no category %d" % cid)
    return versioned(CATEGORIES[cid]["Version"], client,
                     [media_item(m) for m in DATA["Medias"] if m["CategoryId"] == cid])


def search(keyword):
    return {"Items": [media_item(m) for m in DATA["Medias"] if keyword.lower() in m["Title"].lower()]}


ACTIONS = {"GetStoryCategorysWithNewVersion": lambda a: categories(int(a[0]), int(a[1])),
           "GetStorysWithNewVersion": lambda a: stories(int(a[0]), int(a[1])),
           "SearchStorys": lambda a: search(a[0])}


def png(rgb, size=48):
    row = b"\x00" + bytes(rgb) * size
    chunk = lambda t, d: struct.pack(">I", len(d)) + t + d + struct.pack(">I", zlib.crc32(t + d))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", size, size, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(row * size)) + chunk(b"IEND", b""))


def wav(media):
    n = RATE * media["Duration"]
    freq = 220 + (media["Id"] % 12) * 40
    samples = bytes(128 + int(40 * math.sin(2 * math.pi * freq * i / RATE)) for i in range(n))
    return (b"RIFF" + struct.pack("<I", 36 + n) + b"WAVEfmt " + struct.pack("<IHHIIHH", 16, 1, 1, RATE, RATE, 1, 8)
            + b"data" + struct.pack("<I", n) + samples)


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlsplit(self.path)
        parts = url.path.strip("/").split("/")
        if len(parts) == 2 and parts[0] == "babyServer":
            args = parse_qs(url.query).get("arg", [])
            action = ACTIONS.get(parts[1])
            try:
                if action is None:
                    raise ValueError("unknown action " + parts[1])
                reply = action(args)
                body = json.dumps(reply, ensure_ascii=False) if reply else ""
            except (ValueError, IndexError) as e:
                body = json.dumps({"Code": 1, "Message": "请求有误: %s" % e}, ensure_ascii=False)
            return self.send(200, "application/json; charset=utf-8", body.encode("utf-8"))
        if parts[:2] == ["upfiles", "catapics"] and len(parts) == 3:
            for c in DATA["Categories"]:
                if c["Icon"] == parts[2]:
                    return self.send(200, "image/png", png(c["Color"]))
        if len(parts) == 2 and parts[0] == "songs":
            for m in DATA["Medias"]:
                if parts[1] == "%d.wav" % m["Id"]:
                    return self.send(200, "audio/wav", wav(m))
        self.send(404, "text/plain", b"not found")

    def send(self, status, kind, body):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def log_message(self, *args):
        pass


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8170
    ThreadingHTTPServer(("127.0.0.1", port), Handler).serve_forever()
