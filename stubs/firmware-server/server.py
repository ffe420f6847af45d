#!/usr/bin/env python3
"""Stand-in firmware server (manifests and package) for runs and tests: not the real service.

Serves over HTTPS, as the app's firmware/ code fetches them below its firmware origin:
  GET /firmware/y02/stable/manifest.json
  GET /firmware/y02/stable/layouts/<layout>/manifest.json
  GET /firmware/y02/files/<filename>              (the package, HCFOTA.bin format)
Everything is computed from one package: the file given by --package, or one it builds (header,
seven partition entries, signature block, CRCs). Size and SHA-256 in the manifests are the real
ones. It cannot sign for the projector's key: with --key (an RSA private key, PEM, signed through
openssl) a package it builds carries a signature by that test key, else its signature is all zeros,
so the app refuses it at the signature check.

  python3 stubs/firmware-server/server.py --port 0 [--package FILE] [--key KEY.pem]
         [--version V520] [--from V480 ...] [--chip hc15a ...] [--layout hc15-nor-60000-40000 ...]

Listens on 127.0.0.1. The first stdout line is "port <n>", the second "cert <certificate.pem>"
(self-signed by openssl at start, for 127.0.0.1). Point the app at it with
-Dartpanda.firmware=https://127.0.0.1:<n>/firmware/y02/stable/ and trust the certificate.
"""
import argparse
import hashlib
import json
import os
import ssl
import struct
import subprocess
import sys
import tempfile
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

PREFIX = b"Artpanda-Y02-offline-approval-v1\0"
LAYOUTS = ["hc15-nor-60000-40000", "hc15-nor-70000-30000"]


def build_package(version, sources, chips, layouts, key):
    payload = hashlib.sha256(version.encode()).digest() * 64
    size = 1088 + len(payload)
    data = bytearray(size)
    struct.pack_into("<III", data, 4, 0x01010000, 0x9B472513, size - 64)
    data[16:24] = b"HC15B200"
    struct.pack_into("<I", data, 32, size - 64)
    struct.pack_into("<I", data, 68, 7)
    for i in range(7):
        base = 96 + i * 32
        flash = i == 4
        data[base], data[base + 3] = i, 1 if flash else 0
        struct.pack_into("<IIIII", data, base + 4, 0 if i <= 4 else len(payload),
                         len(payload) if flash else 0, 0x700000 if flash else 0, 0,
                         0xA0000 if flash else 0xFFFFFFFF)
    data[1088:] = payload
    unsigned = bytes(data)  # CRCs and the signature block are still zero here
    approval = {"s": 1, "p": "HC15B200", "m": "Y02", "e": "INTL", "v": version, "n": size,
                "f": [int(v[1:]) for v in sources], "l": layouts, "c": chips, "w": [4],
                "o": 0xA0000, "z": 0x700000, "h": hashlib.sha256(unsigned).hexdigest()}
    metadata = json.dumps(approval, separators=(",", ":")).encode("ascii")
    signature = bytes(256)
    if key:
        signature = subprocess.run(["openssl", "dgst", "-sha256", "-sign", key], input=PREFIX + metadata,
                                   check=True, capture_output=True).stdout
    data[320:328] = b"Y02SIG1\0"
    struct.pack_into("<HHI", data, 328, len(metadata), len(signature), 0)
    data[336:336 + len(metadata)] = metadata
    data[336 + len(metadata):336 + len(metadata) + len(signature)] = signature
    struct.pack_into("<I", data, 64, zlib.crc32(bytes(4) + bytes(data[68:])))
    struct.pack_into("<I", data, 0, zlib.crc32(bytes(4) + bytes(data[4:])))
    return bytes(data)


def approval_of(package):
    length = struct.unpack_from("<H", package, 328)[0]
    return json.loads(package[336:336 + length].decode("ascii"))


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    package = b""
    origin = ""

    def log_message(self, fmt, *args):
        pass

    def manifest(self, layout):
        approval = approval_of(self.package)
        sha = hashlib.sha256(self.package).hexdigest()
        filename = "HCFOTA-%s.bin" % approval["v"]
        layouts = approval["l"]
        body = {"schema_version": 1, "channel": "stable", "enabled": True, "product": "HC15B200", "model": "Y02",
                "latest": {"reported_version": approval["v"], "web_build": approval["v"], "publication_ready": True,
                           "edition": "INTL",
                           "package": {"layout_id": layout, "size": len(self.package), "sha256": sha,
                                       "url": "%s/firmware/y02/files/%s" % (self.origin, filename),
                                       "filename": filename, "write_partitions": [4], "layout_migration": False,
                                       "integrity": {"algorithm": "SHA-256", "size": len(self.package), "sha256": sha,
                                                     "client_download_bytes_verification_required": True},
                                       "universal_layout_v1": {"protocol": "romfs-superblock-autoselect-v1",
                                                               "package_sha256": sha, "supported_layouts": layouts}},
                           "compatibility": {"products": ["HC15B200"], "models": ["Y02"], "wildcards_allowed": False,
                                             "edition": "INTL", "from_versions": ["V%d" % f for f in approval["f"]],
                                             "chips": approval["c"], "supported_layouts": layouts}}}
        if layout:
            body["layout"] = {"id": layout, "protocol": "ota_layout_v1", "client_layout_check_required": True}
        return json.dumps(body).encode()

    def do_GET(self):
        path = self.path.split("?")[0]
        parts = path.strip("/").split("/")
        if path == "/firmware/y02/stable/manifest.json":
            return self.send(200, self.manifest(None), "application/json")
        if parts[:4] == ["firmware", "y02", "stable", "layouts"] and len(parts) == 6 and parts[5] == "manifest.json":
            if parts[4] not in approval_of(self.package)["l"]:
                return self.send(404, b"{}", "application/json")
            return self.send(200, self.manifest(parts[4]), "application/json")
        if parts[:3] == ["firmware", "y02", "files"] and len(parts) == 4:
            return self.send(200, self.package, "application/octet-stream")
        self.send(404, b"{}", "application/json")

    def send(self, status, body, kind):
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)
        print("GET %s -> %d (%d bytes)" % (self.path, status, len(body)), flush=True)


def main():
    parser = argparse.ArgumentParser(description="Stand-in firmware manifest and package server")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--package", help="HCFOTA.bin to serve (default: one built from the options below)")
    parser.add_argument("--key", help="RSA private key (PEM) to sign the built package with")
    parser.add_argument("--version", default="V520")
    parser.add_argument("--from", dest="sources", action="append", help="version it upgrades from (default V480)")
    parser.add_argument("--chip", dest="chips", action="append", help="chip it fits (default hc15a)")
    parser.add_argument("--layout", dest="layouts", action="append", help="layout it fits (default: both)")
    args = parser.parse_args()
    if args.package:
        with open(args.package, "rb") as source:
            Handler.package = source.read()
    else:
        Handler.package = build_package(args.version, args.sources or ["V480"], args.chips or ["hc15a"],
                                        args.layouts or LAYOUTS, args.key)
    folder = tempfile.mkdtemp(prefix="firmware-server-")
    certificate, key = os.path.join(folder, "certificate.pem"), os.path.join(folder, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes",
                    "-days", "30", "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1",
                    "-keyout", key, "-out", certificate], check=True, capture_output=True)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(certificate, key)
    server.socket = context.wrap_socket(server.socket, server_side=True, do_handshake_on_connect=False)
    Handler.origin = "https://127.0.0.1:%d" % server.server_port
    print("port %d" % server.server_port, flush=True)
    print("cert %s" % certificate, flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
