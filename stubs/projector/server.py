#!/usr/bin/env python3
"""Stand-in projector (HC15B200 / Y02) for runs and tests: not the real device.

One simulated projector with its state (power, projection mode, Wi-Fi networks around it and the
ones it saved, the last frame shown, its firmware version). It answers from what it is sent:

* its LAN HTTP side, as the app's projector/, projection/ and firmware/ code calls it:
  GET /setting_get, /device_info, /wifi_get (also ?forget_status=1&ssid_hex=..), /wifi_submit,
  /wifi_unsaved, /misc_submit?type=shutdown|qr_hotspot_join|qr_wifi_join|side_mode_wall|
  side_mode_table, /, /index.html, /core.bin; POST /playimg (multipart JPEG) and POST /upload_submit
  (multipart HCFOTA.bin). While the projector is in standby its LAN side is off: connections are
  closed without an answer.
* its Bluetooth LE side: POST /_ble takes the bytes the phone wrote to characteristic AE01 and
  answers with the bytes the projector notifies on AE02 (frames 55 AA | len | seq | cmd | payload |
  CRC-16/MODBUS, high byte first). /_ble is not a projector URL; only the Kotlin GATT shim in
  stubs/projector/ (ProjectorBleStandIn.kt) calls it.

Start: python3 stubs/projector/server.py --port 0 [--data DIR]
It listens on 127.0.0.1 only, prints `port N` as its first stdout line, then one line per request.
DIR/last-frame.jpg is the last image shown, DIR/last-upload.bin the last firmware package.

Pointing the app at it: -Dartpanda.projector=127.0.0.1:N (host:port, N from the first line). Where
the app connects to the projector's LAN address (the hotspot address 192.168.68.1, or the router
address the projector reports, --station-ip, default 192.168.1.20) it connects to that host:port
instead; URLs and address checks keep the projector's own address. Under Robolectric,
PhoneNetworkStandIn (stubs/projector/) does the same for the sockets of the phone's Wi-Fi network.
"""
import argparse
import hashlib
import json
import os
import re
import struct
import threading
import urllib.parse
import zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

HOTSPOT_IP = "192.168.68.1"
PRODUCT = "HC15B200"
SIDE_BUILD = 0x50801201
FEATURES = 0x0E  # scan (0x02) and provisioning (0x04 | 0x08)
IMAGE_LIMIT = 163840


def fnv1a(data):
    value = 2166136261
    for byte in data:
        value = ((value ^ byte) * 16777619) & 0xFFFFFFFF
    return value


def crc16(data):
    crc = 0xFFFF
    for byte in data:
        crc ^= byte
        for _ in range(8):
            crc = (crc >> 1) ^ 0xA001 if crc & 1 else crc >> 1
    return crc


def frame(seq, cmd, payload):
    body = struct.pack(">HHB", len(payload), seq, cmd) + bytes(payload)
    return b"\x55\xAA" + body + struct.pack(">H", crc16(body))


def words(values):
    return ":".join("%08x" % (v & 0xFFFFFFFF) for v in values)


class AccessPoint:
    def __init__(self, spec, index):
        parts = spec.split(":")
        self.ssid = parts[0]
        self.password = parts[1] if len(parts) > 1 else ""
        self.channel = int(parts[2]) if len(parts) > 2 and parts[2] else 1 + (index * 5) % 11
        self.rssi = -45 - 9 * index
        digest = hashlib.sha1(self.ssid.encode()).digest()
        self.bssid = bytes([0x02]) + digest[:5]

    @property
    def security(self):
        return 2 if self.password else 0

    def bssid_text(self):
        return ":".join("%02x" % b for b in self.bssid)


class Projector:
    def __init__(self, args):
        self.lock = threading.Lock()
        self.data = args.data
        self.mac = args.mac.upper().replace(":", "")
        self.name = args.name or "YM-" + self.mac[-6:]
        self.station_ip = args.station_ip
        self.aps = [AccessPoint(spec, i) for i, spec in enumerate(args.ap)]
        self.power = 3 if args.power == "running" else 1  # 1 STANDBY, 2 STARTING, 3 RUNNING
        self.version = int(args.version.lstrip("vV"))
        self.chip = args.chip
        self.layout = args.layout
        self.saved = {}  # ssid -> password
        self.connected = None  # ssid the projector is joined to
        self.mode = 1  # native UI mode: 1 hotspot QR, 4 Wi-Fi QR
        self.side = 0  # 0 wall, 1 table
        self.sequence = self.complete = self.failed = self.hash = 0
        self.attempt = 0
        self.tx = None  # Wi-Fi API transaction: dict(id, ssid, password, security, state, result)
        self.scan_session = None
        self.image = None  # BLE image transfer: dict(size, blocks)
        self.ble_buffer = b""

    # ---- shared state changes -------------------------------------------------------------
    def ap(self, ssid):
        return next((ap for ap in self.aps if ap.ssid == ssid), None)

    def join(self, ssid, password):
        """Tries the network the way the radio would; returns the Wi-Fi API result code."""
        ap = self.ap(ssid)
        if ap is None:
            return 6  # ASSOCIATION_FAILED
        if ap.password and ap.password != password:
            return 5  # AUTHENTICATION_FAILED
        self.saved[ssid] = password
        self.connected = ssid
        self.mode = 4
        return 0

    def ip(self):
        return self.station_ip if self.connected else HOTSPOT_IP

    def show(self, jpeg):
        self.sequence = (self.sequence + 1) & 0xFFFFFFFF
        if jpeg[:2] == b"\xff\xd8" and len(jpeg) <= IMAGE_LIMIT:
            self.complete, self.hash = self.sequence, fnv1a(jpeg)
            if self.data:
                with open(os.path.join(self.data, "last-frame.jpg"), "wb") as out:
                    out.write(jpeg)
            return True
        self.failed = self.sequence
        return False

    # ---- LAN documents --------------------------------------------------------------------
    def setting(self):
        mac = ":".join(self.mac[i:i + 2] for i in range(0, 12, 2))
        return {"product": PRODUCT, "device_name": self.name, "mac": mac,
                "version": "V%d" % self.version, "chip": self.chip, "model": "Y02"}

    def device_info(self):
        online = 1 if self.connected else 0
        ssid = self.connected.encode() if self.connected else b""
        info = {
            "native_ui_v1": words([1, self.mode, 0, 0, self.sequence, self.complete, self.failed,
                                   self.hash, 0, online]),
            "projection_op_v1": words([1, 0, 0, 0, 0, 0]),
            "wifi_op_v1": words([1, 0, 0, 0, 0, 0, fnv1a(ssid) if ssid else 0, online]),
            "side_v1": words([1, SIDE_BUILD, 0, 0, 0, 0, 0, 0, self.side, 0, 0, 0]),
            "ota_layout_v1": self.layout,
            "device_code": "YM_" + self.mac,
        }
        if self.connected:
            info["wifi_current_hex"] = ssid.hex()
            info["ip_addr"] = self.station_ip
        return info

    def networks(self):
        rows = []
        names = [ap.ssid for ap in self.aps] + [s for s in self.saved if self.ap(s) is None]
        for index, ssid in enumerate(names):
            ap = self.ap(ssid)
            row = {"index": index, "ssid": ssid, "ssid_hex": ssid.encode().hex(),
                   "saved": 1 if ssid in self.saved else 0,
                   "connected": 1 if ssid == self.connected else 0}
            if ap:
                row.update({"bssid": ap.bssid_text(), "channel": ap.channel,
                            "freq": str(2407 + 5 * ap.channel),
                            "encryption_type": "WPA2" if ap.password else "open",
                            "intensity": max(0, min(100, 2 * (ap.rssi + 100)))})
            if ssid == self.connected:
                row["sta_ip"] = self.station_ip
            rows.append(row)
        return rows

    def version_page(self):
        return ('<!doctype html>\n<html lang="en" data-hc15-web-build="v%d"><head><title>%s</title>'
                '</head><body>%s</body></html>\n' % (self.version, self.name, self.name)).encode()

    # ---- BLE ------------------------------------------------------------------------------
    def ble(self, written):
        """Takes written bytes, returns the notified bytes and a log text."""
        self.ble_buffer += written
        out, notes = b"", []
        while True:
            start = self.ble_buffer.find(b"\x55\xAA")
            if start < 0:
                self.ble_buffer = self.ble_buffer[-1:] if self.ble_buffer[-1:] == b"\x55" else b""
                break
            buf = self.ble_buffer = self.ble_buffer[start:]
            if len(buf) < 9:
                break
            length, seq, cmd = struct.unpack(">HHB", buf[2:7])
            if len(buf) < 9 + length:
                break
            body, crc = buf[2:7 + length], struct.unpack(">H", buf[7 + length:9 + length])[0]
            self.ble_buffer = buf[9 + length:]
            if crc16(body) != crc:
                notes.append("cmd=0x%02x bad crc" % cmd)
                continue
            reply = self.command(cmd, body[5:])
            notes.append("cmd=0x%02x seq=%d len=%d -> %s" % (
                cmd, seq, length, "none" if reply is None else reply.hex()))
            if reply is not None:
                out += frame(seq, cmd | 0x80, reply)
        return out, "; ".join(notes)

    def command(self, cmd, p):
        if cmd == 0x10:
            return bytes(reversed([int(x) for x in self.ip().split(".")])) + bytes.fromhex(self.mac)
        if cmd == 0x50:
            return self.power_command(p)
        if cmd == 0x21:
            return self.scan_command(p)
        if cmd == 0x22:
            return self.wifi_api(p)
        if cmd == 0x20:
            return self.legacy_wifi(p)
        if cmd in (0x01, 0x02, 0x03, 0x04):
            return self.image_command(cmd, p)
        return None

    def power_command(self, p):
        if len(p) != 2 or p[0] != 1 or p[1] not in (0, 1):
            return bytes([1, p[1] if len(p) > 1 else 0, 2, self.power])
        if p[1] == 1 and self.power == 1:
            self.power = 2  # booting; the next query finds it running
        elif p[1] == 0 and self.power == 2:
            self.power = 3
        return bytes([1, p[1], 0, self.power])

    def scan_command(self, p):
        def status(code, session):
            return bytes([1, code]) + struct.pack(">IHHBB", session, 0, 0, 0, 0)
        if len(p) != 8 or p[0] != 1:
            return status(2, struct.unpack(">I", p[2:6])[0] if len(p) >= 6 else 1)
        op, session, offset = p[1], struct.unpack(">I", p[2:6])[0], struct.unpack(">H", p[6:8])[0]
        if op == 0:
            self.scan_session = session
            return status(0, session)
        if session != self.scan_session:
            return status(5, session)
        if op == 2:
            self.scan_session = None
            return status(4, session)
        found = sorted(self.aps, key=lambda ap: ap.rssi, reverse=True)[:64]
        if offset >= max(len(found), 1):
            return status(2, session)
        page, size = [], 12
        for ap in found[offset:offset + 8]:
            name = ap.ssid.encode()[:32]
            entry = ap.bssid + struct.pack(">bBBB", ap.rssi, ap.security, ap.channel, len(name)) + name
            if size + len(entry) > 348:
                break
            page.append(entry)
            size += len(entry)
        head = bytes([1, 1]) + struct.pack(">IHHBB", session, offset, len(found), len(page), 0)
        return head + b"".join(page)

    def wifi_api(self, p):
        if len(p) < 6 or p[0] != 1 or p[1] > 3:
            return None
        op, txid = p[1], struct.unpack(">I", p[2:6])[0]

        def reply(result, state, ssid=b"", attempt=None, connected=False):
            ip = bytes(int(x) for x in self.station_ip.split(".")) if connected else bytes(4)
            return (bytes([1, op, result, state]) + struct.pack(">II", txid, self.attempt if attempt is None else attempt)
                    + ip + struct.pack(">HB", FEATURES, len(ssid)) + ssid)

        current = self.connected.encode() if self.connected else b""
        if op == 0:  # CAPABILITIES
            return reply(0, 3 if self.connected else 0, current, connected=bool(self.connected))
        if op == 3:  # STATUS
            if self.connected:
                return reply(0, 3, current, connected=True)
            return reply(11, 0)
        if op == 1:  # START
            if txid == 0 or len(p) < 9:
                return reply(2, 0)
            security, ssid_len, pw_len = p[6], p[7], p[8]
            ssid, password = p[9:9 + ssid_len], p[9 + ssid_len:9 + ssid_len + pw_len]
            bad = lambda b, pw: any(c < 0x20 or c in (0x22, 0x5C, 0x7F) or (pw and c > 0x7E) for c in b)
            if (len(p) != 9 + ssid_len + pw_len or not 1 <= ssid_len <= 32 or bad(ssid, False)
                    or bad(password, True) or security > 3
                    or (security == 0 and pw_len) or (security and not 8 <= pw_len <= 63)):
                return reply(2, 0, ssid[:32])
            self.attempt += 1
            self.tx = {"id": txid, "ssid": ssid, "password": password.decode(), "state": 1,
                       "result": 0, "attempt": self.attempt}
            return reply(0, 1, ssid, self.attempt)
        tx = self.tx  # RESULT
        if txid == 0 or tx is None or tx["id"] != txid:
            return reply(4, 0)
        if tx["result"] == 0 and tx["state"] == 1:
            tx["state"] = 2
        elif tx["result"] == 0 and tx["state"] == 2:
            result = self.join(tx["ssid"].decode(), tx["password"])
            tx["result"], tx["state"] = result, 3 if result == 0 else 4
        return reply(tx["result"], tx["state"], tx["ssid"], tx["attempt"], tx["state"] == 3)

    def legacy_wifi(self, p):
        try:
            text = p.decode("utf-8")
            try:
                whole = json.loads(text)
            except ValueError:
                whole = None
            if isinstance(whole, dict):
                values = [v for v in whole.values() if isinstance(v, str)]
            else:  # the app's template may reach us without its keys: take the strings in order
                values = [json.loads(s) for s in re.findall(r'"(?:[^"\\]|\\.)*"', text)]
            ssid, password = urllib.parse.unquote(values[0], errors="strict"), values[1]
        except (ValueError, IndexError, AttributeError):
            return bytes([1])
        self.join(ssid, password)
        return bytes([0])

    def image_command(self, cmd, p):
        if cmd == 0x04:
            self.image = None
            return None
        if cmd == 0x01:
            size = int.from_bytes(p[1:4], "big") if len(p) == 4 else 0
            if size == 0:
                return bytes([1])
            if size > IMAGE_LIMIT:
                return bytes([2])
            self.image = {"size": size, "blocks": {}}
            return bytes([0])
        if self.image is None:
            return bytes([1])
        if cmd == 0x02:
            if len(p) < 3:
                return bytes([1])
            index = int.from_bytes(p[:2], "big")
            if index > len(self.image["blocks"]):
                return bytes([1])
            self.image["blocks"][index] = p[2:]
            return bytes([0])
        jpeg = b"".join(self.image["blocks"][i] for i in sorted(self.image["blocks"]))
        ok = len(jpeg) == self.image["size"] and self.show(jpeg)
        self.image = None
        return bytes([0 if ok else 1])


def multipart_file(headers, body):
    """The bytes of the form part named "file", or None."""
    found = re.search(r'boundary="?([^";]+)"?', headers.get("Content-Type", ""))
    if not found:
        return None
    for part in body.split(b"--" + found.group(1).encode())[1:]:
        head, _, content = part.partition(b"\r\n\r\n")
        if re.search(rb'Content-Disposition:[^\r\n]*\bname="file"', head, re.I) and content.endswith(b"\r\n"):
            return content[:-2]
    return None


def firmware_version(package):
    """Version named in an HCFOTA.bin, or None when its header or CRC is wrong."""
    if not 1088 <= len(package) <= 16 * 1024 * 1024 or len(package) < 336:
        return None
    crc, magic, marker = struct.unpack_from("<III", package, 0)
    if (magic != 0x01010000 or marker != 0x9B472513 or package[16:24] != PRODUCT.encode()
            or zlib.crc32(b"\0\0\0\0" + package[4:]) != crc or package[320:327] != b"Y02SIG1"):
        return None
    length = struct.unpack_from("<H", package, 328)[0]
    try:
        version = json.loads(package[336:336 + length].decode("ascii"))["v"]
        return int(re.fullmatch(r"[vV](\d{1,10})", version).group(1))
    except (ValueError, KeyError, AttributeError, TypeError):
        return None


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    projector = None

    def log_message(self, fmt, *args):
        pass

    def log(self, status, note=""):
        print("%s %s -> %s %s" % (self.command, self.path, status, note), flush=True)

    def send(self, status, body, content_type="application/json", note=""):
        if not isinstance(body, bytes):
            body = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(body)))
        self.send_header("Connection", "close")
        self.end_headers()
        self.wfile.write(body)
        self.close_connection = True
        self.log(status, note or (body[:160].decode("utf-8", "replace") if content_type == "application/json" else "%d bytes" % len(body)))

    def body(self):
        return self.rfile.read(int(self.headers.get("Content-Length") or 0))

    def off(self):
        """In standby the projector's Wi-Fi is off: drop the connection unanswered."""
        if self.projector.power == 3:
            return False
        self.close_connection = True
        self.log("-", "standby, no answer")
        return True

    def do_POST(self):
        pj, url = self.projector, urllib.parse.urlsplit(self.path)
        data = self.body()
        with pj.lock:
            if url.path == "/_ble":
                if url.query == "connect":
                    pj.ble_buffer, pj.image = b"", None
                    return self.send(200, b"", "application/octet-stream", "link up")
                out, note = pj.ble(data)
                return self.send(200, out, "application/octet-stream", note)
            if self.off():
                return
            if url.path == "/playimg":
                jpeg = multipart_file(self.headers, data)
                if jpeg is None:
                    return self.send(200, {"code": 1, "msg": "multipart"})
                if not pj.show(jpeg):
                    return self.send(200, {"code": 2, "msg": "image format"})
                return self.send(200, {"code": 0}, note="frame %d, %d bytes" % (pj.sequence, len(jpeg)))
            if url.path == "/upload_submit":
                package = multipart_file(self.headers, data)
                version = firmware_version(package) if package else None
                if version is None:
                    return self.send(200, {"code": 1, "msg": "invalid package"})
                if pj.data:
                    with open(os.path.join(pj.data, "last-upload.bin"), "wb") as out:
                        out.write(package)
                pj.version = version
                return self.send(200, {"code": 0}, note="now V%d" % version)
        self.send(404, {"code": 404})

    def do_GET(self):
        pj, url = self.projector, urllib.parse.urlsplit(self.path)
        query = dict(urllib.parse.parse_qsl(url.query, keep_blank_values=True))
        with pj.lock:
            if self.off():
                return
            path = url.path
            if path == "/setting_get":
                return self.send(200, pj.setting())
            if path == "/device_info":
                return self.send(200, pj.device_info())
            if path in ("/", "/index.html"):
                return self.send(200, pj.version_page(), "text/html")
            if path == "/core.bin":
                return self.send(200, hashlib.sha256(b"core V%d" % pj.version).digest() * 64,
                                 "application/octet-stream")
            if path == "/wifi_get" and query.get("forget_status") == "1":
                hex_ssid = query.get("ssid_hex", "").lower()
                try:
                    ssid = bytes.fromhex(hex_ssid).decode()
                except ValueError:
                    return self.send(200, {"code": -22})
                return self.send(200, {"code": 0, "ssid_hex": hex_ssid, "saved": ssid in pj.saved,
                                       "connected": ssid == pj.connected})
            if path == "/wifi_get":
                return self.send(200, pj.networks())
            if path == "/wifi_submit":
                ssid = query.get("ssid", "")
                if not 1 <= len(ssid.encode()) <= 32:
                    return self.send(200, {"code": -22})
                result = pj.join(ssid, query.get("password", ""))
                return self.send(200, {"code": 0}, note="join %s: %s" % (ssid, "ok" if result == 0 else "failed %d" % result))
            if path == "/wifi_unsaved":
                ssid = query.get("ssid", "")
                if not ssid:
                    return self.send(200, {"code": -22})
                pj.saved.pop(ssid, None)
                if pj.connected == ssid:
                    pj.connected, pj.mode = None, 1
                return self.send(200, {"code": 0})
            if path == "/misc_submit":
                kind = query.get("type")
                if kind == "shutdown":
                    pj.power = 1
                elif kind in ("qr_hotspot_join", "qr_wifi_join"):
                    pj.mode = 1 if kind == "qr_hotspot_join" else 4
                elif kind in ("side_mode_wall", "side_mode_table"):
                    pj.side = 0 if kind == "side_mode_wall" else 1
                else:
                    return self.send(200, {"code": -22})
                return self.send(200, {"code": 0})
        self.send(404, {"code": 404})


def main():
    parser = argparse.ArgumentParser(description="Stand-in projector (LAN HTTP and BLE bridge).")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", help="directory for last-frame.jpg and last-upload.bin")
    parser.add_argument("--mac", default="A1B2C3D4E5F6", help="device id (Bluetooth MAC)")
    parser.add_argument("--name", help="device name, default YM-<last 6 of the id>")
    parser.add_argument("--station-ip", default="192.168.1.20", help="address the router gives it")
    parser.add_argument("--ap", action="append",
                        help="a network in range, SSID:PASSWORD[:CHANNEL] (no password = open)")
    parser.add_argument("--power", choices=("running", "standby"), default="running")
    parser.add_argument("--version", default="V510")
    parser.add_argument("--chip", default="hc15a")
    parser.add_argument("--layout", default="hc15-nor-60000-40000")
    args = parser.parse_args()
    args.ap = args.ap or ["Artpanda-Home:artpanda123:6", "Studio-Open::11"]
    if args.data:
        os.makedirs(args.data, exist_ok=True)
    Handler.projector = Projector(args)
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    print("port %d" % server.server_address[1], flush=True)
    try:
        server.serve_forever()
    except KeyboardInterrupt:
        pass


if __name__ == "__main__":
    main()
