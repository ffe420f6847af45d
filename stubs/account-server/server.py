#!/usr/bin/env python3
"""Stand-in for the account API (/api/v1/) that the app reaches through AuthApi.

Not the real service: a small working replacement for runs and tests on this machine, written from
the client's calls. Legal documents, email codes, register/login/password reset, Google challenge
and social login (unsigned "header.payload.sig" id tokens as the Google sign-in stand-in makes
them), token refresh/logout, profile, language, account deletion, support chat and the inspiration
catalog. State lives in memory; every answer is computed from the requests.

Google id tokens: "<base64url header>.<base64url payload>.<signature>", not signed; the payload is
JSON with "sub", "email", "nonce" (the nonce of the challenge named in the request), "aud" (the
app's web client id, WEB_CLIENT_ID below) and optionally "exp" (seconds since the epoch).

  python3 stubs/account-server/server.py --port 0 [--data DIR] [--access-ttl SECONDS]
      [--deletion-confirm-window SECONDS] [--deletion-delay SECONDS]

Listens on 127.0.0.1. The first stdout line is "port <http port>", the second
"tls <https port> <certificate.pem>" (the same API over TLS, with a self-signed certificate made by
openssl at start; image and avatar URLs point there because the client takes only https image
URLs). Emailed codes are printed as "code <email> <purpose> <code>".

Account deletion: a prepared deletion must be confirmed within --deletion-confirm-window seconds
(default 600), else it expires; a confirmed one completes --deletion-delay seconds later (default 5).

For runs only (the app never calls it): POST /_support/replies with JSON {"email": ..., "text": ...}
posts that text as a reply of the support staff into the support chat of the account with that
email; the answer is the message as GET /api/v1/me/support/messages then lists it.
"""
import argparse
import base64
import hashlib
import hmac
import json
import os
import re
import secrets
import ssl
import struct
import subprocess
import sys
import tempfile
import threading
import traceback
import uuid
import zlib
from datetime import datetime, timedelta, timezone
from email import policy
from email.parser import BytesParser
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

WEB_CLIENT_ID = "YOUR_GOOGLE_WEB_CLIENT_ID.apps.googleusercontent.com"
UUID_RE = re.compile(r"^[0-9a-f]{8}(-[0-9a-f]{4}){3}-[0-9a-f]{12}$")
EMAIL_RE = re.compile(r"^[^\s@]+@[^\s@]+\.[^\s@]+$")
LANGUAGES = {"system", "zh-Hans", "zh-Hant", "en"}
IMAGE_TYPES = {"image/jpeg", "image/png", "image/webp"}
SUPPORT_IMAGES_PER_DAY = 20
NS = uuid.UUID("6f1c2b1e-3d4a-4f5e-8a9b-0c1d2e3f4a5b")


class ApiError(Exception):
    def __init__(self, status, code, message, retry_after=None):
        super().__init__(message)
        self.status, self.code, self.message, self.retry_after = status, code, message, retry_after


def now():
    return datetime.now(timezone.utc)


def iso(moment):
    return moment.strftime("%Y-%m-%dT%H:%M:%S.") + f"{moment.microsecond // 1000:03d}Z"


def utf16_length(text):
    return len(text.encode("utf-16-le")) // 2


def png(width, height, inside, color):
    """A PNG of one solid shape: pixels where inside(x, y) holds get color, the rest white."""
    rows = b"".join(
        b"\x00" + b"".join(bytes(color) if inside(x, y) else b"\xff\xff\xff" for x in range(width))
        for y in range(height))

    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def image_size(data, content_type):
    """(width, height) read from the image header, or None when the bytes are not that format."""
    try:
        if content_type == "image/png" and data[:8] == b"\x89PNG\r\n\x1a\n" and data[12:16] == b"IHDR":
            return struct.unpack(">II", data[16:24])
        if content_type == "image/jpeg" and data[:2] == b"\xff\xd8":
            at = 2
            while at + 9 < len(data):
                if data[at] != 0xFF:
                    return None
                marker, length = data[at + 1], struct.unpack(">H", data[at + 2:at + 4])[0]
                if marker in (0xC0, 0xC1, 0xC2, 0xC3, 0xC5, 0xC6, 0xC7, 0xC9, 0xCA, 0xCB, 0xCD, 0xCE, 0xCF):
                    height, width = struct.unpack(">HH", data[at + 5:at + 9])
                    return width, height
                at += 2 + length
            return None
        if content_type == "image/webp" and data[:4] == b"RIFF" and data[8:12] == b"WEBP":
            kind = data[12:16]
            if kind == b"VP8X":
                return (int.from_bytes(data[24:27], "little") + 1, int.from_bytes(data[27:30], "little") + 1)
            if kind == b"VP8 ":
                width, height = struct.unpack("<HH", data[26:30])
                return width & 0x3FFF, height & 0x3FFF
            if kind == b"VP8L" and data[20] == 0x2F:
                bits = int.from_bytes(data[21:25], "little")
                return (bits & 0x3FFF) + 1, ((bits >> 14) & 0x3FFF) + 1
    except (IndexError, struct.error):
        pass
    return None


LEGAL_BODIES = {
    "user_agreement": (
        "User Agreement\n\nThis agreement covers your use of the projector companion app and its "
        "account service. You keep the rights to the artwork you create. Do not use the service to "
        "break the law or to harm others. We may update this agreement; the app asks for your "
        "consent again when it changes."),
    "privacy_policy": (
        "Privacy Policy\n\nWe keep your email address, your profile (nickname, bio, avatar), your "
        "language preference and the support messages you send, so that the service can work. We "
        "do not sell them. You can delete your account in the app at any time; its data is then "
        "removed."),
}


class Store:
    """All state of the stand-in; every method runs under the server's single lock."""

    def __init__(self, access_ttl, files, confirm_window=600, deletion_delay=5):
        self.access_ttl, self.files = access_ttl, files
        # Seconds to confirm a prepared deletion, and from confirmation to completion (also the
        # status poll hint, which the app takes from 5 seconds up).
        self.confirm_window, self.deletion_delay = confirm_window, deletion_delay
        self.secret = secrets.token_bytes(32)
        self.legal = []
        for kind, body in LEGAL_BODIES.items():
            summary = {"id": str(uuid.uuid5(NS, "legal/" + kind)), "document_type": kind, "version": "1.0",
                       "locale": "en", "effective_at": "2026-01-01T00:00:00Z",
                       "content_sha256": hashlib.sha256(body.encode()).hexdigest()}
            self.legal.append((summary, body))
        self.accounts, self.by_email, self.by_google = {}, {}, {}
        self.codes, self.resets, self.challenges = {}, {}, {}
        self.access, self.refresh = {}, {}
        self.deletions, self.support, self.support_requests, self.support_images = {}, {}, {}, {}
        self.groups, self.items, self.item_images = [], [], {}
        self.seed_inspiration()

    # ---- inspiration catalog: three groups of two categories, four items each ----
    def seed_inspiration(self):
        shapes = {
            "circle": lambda w, h: lambda x, y: (x - w / 2) ** 2 + (y - h / 2) ** 2 < (h / 3) ** 2,
            "square": lambda w, h: lambda x, y: abs(x - w / 2) < h / 3 and abs(y - h / 2) < h / 3,
            "diamond": lambda w, h: lambda x, y: abs(x - w / 2) + abs(y - h / 2) < h / 3,
            "triangle": lambda w, h: lambda x, y: h / 5 < y < 4 * h / 5 and abs(x - w / 2) < (y - h / 5) / 2,
        }
        colors = [(220, 60, 50), (40, 120, 220), (40, 170, 90), (240, 170, 30)]
        tree = [("Animals", ["Cats", "Birds"]), ("Nature", ["Flowers", "Trees"]), ("Shapes", ["Lines", "Patterns"])]
        for group_order, (group_name, categories) in enumerate(tree):
            group_id = str(uuid.uuid5(NS, "group/" + group_name))
            children = []
            for category_order, category_name in enumerate(categories):
                category_id = str(uuid.uuid5(NS, "category/" + category_name))
                children.append({"id": category_id, "group_id": group_id, "name": category_name,
                                 "sort_order": category_order})
                for index, (shape, draw) in enumerate(shapes.items()):
                    item_id = str(uuid.uuid5(NS, f"item/{category_name}/{index}"))
                    width, height = 96 + 16 * index, 72
                    data = png(width, height, draw(width, height), colors[(index + category_order) % 4])
                    key = f"inspiration/{item_id}/image.png"
                    self.item_images[key] = data
                    self.items.append({
                        "id": item_id, "category_id": category_id,
                        "title": f"{category_name[:-1]} {shape} {index + 1}",
                        "keywords": f"{group_name.lower()} {category_name.lower()} {shape}",
                        "sort_order": index, "group_id": group_id, "group_name": group_name,
                        "category_name": category_name, "image_key": key, "image_url": None,
                        "image_width": width, "image_height": height, "image_size": len(data),
                        "is_listed": True, "created_at": "2026-01-01T00:00:00Z",
                        "updated_at": "2026-01-01T00:00:00Z"})
            self.groups.append({"id": group_id, "name": group_name, "sort_order": group_order,
                                "children": children})

    def item(self, entry):
        return dict(entry, image_url=f"{self.files}/{entry['image_key']}")

    # ---- accounts and tokens ----
    def password_hash(self, password, salt=None):
        salt = salt or secrets.token_bytes(16)
        return salt, hashlib.pbkdf2_hmac("sha256", password.encode(), salt, 10_000)

    def check_password(self, account, password):
        stored = account.get("password")
        return stored is not None and hmac.compare_digest(self.password_hash(password, stored[0])[1], stored[1])

    def create_account(self, email, password=None, google_sub=None):
        account_id = str(uuid.uuid4())
        account = {"id": account_id, "email": email, "google": google_sub,
                   "password": self.password_hash(password) if password is not None else None,
                   "nickname": email.split("@")[0][:16], "bio": "", "avatar": None, "language": "system",
                   "disabled": False}
        self.accounts[account_id] = account
        self.by_email[email.lower()] = account_id
        if google_sub:
            self.by_google[google_sub] = account_id
        return account

    def remove_account(self, account):
        self.revoke(account["id"])
        self.accounts.pop(account["id"], None)
        self.by_email.pop(account["email"].lower(), None)
        self.by_google.pop(account["google"], None)
        self.support.pop(account["id"], None)

    def issue_tokens(self, account):
        if account["disabled"]:
            raise ApiError(403, "ACCOUNT_DISABLED", "This account is being deleted.")
        moment, session = now(), str(uuid.uuid4())
        access, refresh = secrets.token_urlsafe(32), secrets.token_urlsafe(32)
        access_expires, refresh_expires = moment + timedelta(seconds=self.access_ttl), moment + timedelta(days=30)
        self.access[access] = {"account": account["id"], "session": session, "expires": access_expires}
        self.refresh[refresh] = {"account": account["id"], "session": session, "expires": refresh_expires}
        return {"access_token": access, "refresh_token": refresh,
                "access_expires_at": iso(access_expires), "refresh_expires_at": iso(refresh_expires)}

    def revoke(self, account_id, session=None):
        for table in (self.access, self.refresh):
            for token in [t for t, v in table.items()
                          if v["account"] == account_id and session in (None, v["session"])]:
                del table[token]

    def bearer(self, headers):
        match = re.fullmatch(r"Bearer (\S+)", headers.get("Authorization", ""))
        return match.group(1) if match else None

    def authorize(self, headers):
        grant = self.access.get(self.bearer(headers) or "")
        if grant is None:
            raise ApiError(401, "UNAUTHENTICATED", "Sign in again.")
        if grant["expires"] <= now():
            raise ApiError(401, "TOKEN_EXPIRED", "The access token has expired.")
        account = self.accounts[grant["account"]]
        if account["disabled"]:
            raise ApiError(403, "ACCOUNT_DISABLED", "This account is being deleted.")
        return account, grant

    def profile(self, account):
        body = {"public_id": account["id"], "nickname": account["nickname"], "bio": account["bio"],
                "language": account["language"], "notifications_enabled": True}
        if account["avatar"] is not None:
            body["avatar_url"] = f"{self.files}/avatars/{account['id']}/{account['avatar'][0]}.jpg"
        return body

    def security(self, account):
        providers = (["email"] if account["password"] is not None else []) + (["google"] if account["google"] else [])
        name, domain = account["email"].split("@", 1)
        return {"account_type": "email" if account["password"] is not None else "google", "providers": providers,
                "masked_email": f"{name[:1]}***@{domain}", "has_password": account["password"] is not None}

    def consent(self, accepted):
        if not isinstance(accepted, list) or not accepted:
            raise ApiError(400, "CONSENT_REQUIRED", "Accept the user agreement and the privacy policy.")
        if sorted(accepted) != sorted(summary["id"] for summary, _ in self.legal):
            raise ApiError(409, "LEGAL_VERSION_CHANGED", "The legal documents have changed; review them again.")

    # ---- email codes ----
    def send_code(self, email, purpose):
        if not EMAIL_RE.match(email):
            raise ApiError(400, "INVALID_EMAIL", "Enter a valid email address.")
        if purpose not in ("register", "reset_password"):
            raise ApiError(400, "INVALID_PURPOSE", "Unknown code purpose.")
        known = email.lower() in self.by_email
        if purpose == "register" and known:
            raise ApiError(409, "EMAIL_TAKEN", "This email already has an account. Sign in instead.")
        if purpose == "reset_password" and not known:
            raise ApiError(404, "ACCOUNT_NOT_FOUND", "No account uses this email.")
        moment, key = now(), (email.lower(), purpose)
        challenge = self.codes.get(key)
        if challenge and challenge["resend_after"] > moment:
            wait = int((challenge["resend_after"] - moment).total_seconds()) + 1
            raise ApiError(429, "CODE_RATE_LIMITED", "Wait before asking for another code.", wait)
        if challenge is None or challenge["expires"] <= moment:
            challenge = {"id": str(uuid.uuid4()), "generation": 0}
        challenge.update(generation=challenge["generation"] + 1, code=f"{secrets.randbelow(10 ** 6):06d}",
                         attempts=0, resend_after=moment + timedelta(seconds=30),
                         expires=moment + timedelta(minutes=10))
        self.codes[key] = challenge
        print(f"code {email} {purpose} {challenge['code']}", flush=True)
        return {"challenge_id": challenge["id"], "generation": str(challenge["generation"]),
                "resend_after": iso(challenge["resend_after"]), "expires_at": iso(challenge["expires"])}

    def use_code(self, body, purpose):
        key = (text(body, "email").strip().lower(), purpose)
        challenge = self.codes.get(key)
        if challenge is None or challenge["id"] != text(body, "challenge_id"):
            raise ApiError(400, "CHALLENGE_INVALID", "Ask for a new code.")
        if str(challenge["generation"]) != text(body, "generation"):
            raise ApiError(409, "CHALLENGE_STALE", "A newer code was sent; use the latest one.")
        if challenge["expires"] <= now():
            raise ApiError(410, "CODE_EXPIRED", "The code has expired; ask for a new one.")
        if challenge["attempts"] >= 5:
            raise ApiError(429, "CODE_ATTEMPTS_EXCEEDED", "Too many wrong codes; ask for a new one.")
        if not hmac.compare_digest(challenge["code"], text(body, "code")):
            challenge["attempts"] += 1
            raise ApiError(400, "CODE_INVALID", "The code is wrong.")
        del self.codes[key]

    # ---- Google ----
    def google_identity(self, body):
        challenge = self.challenges.pop(text(body, "challenge_id"), None)
        if challenge is None or challenge["expires"] <= now():
            raise ApiError(400, "CHALLENGE_INVALID", "The Google sign-in expired; try again.")
        try:
            payload = text(body, "id_token").split(".")[1]
            claims = json.loads(base64.urlsafe_b64decode(payload + "=" * (-len(payload) % 4)))
            valid = (claims["aud"] == WEB_CLIENT_ID and claims["nonce"] == challenge["nonce"]
                     and claims["sub"] and EMAIL_RE.match(claims["email"])
                     and claims.get("exp", float("inf")) > now().timestamp())
        except (IndexError, ValueError, KeyError, TypeError):
            valid = False
        if not valid:
            raise ApiError(401, "GOOGLE_TOKEN_INVALID", "Google did not confirm this sign-in.")
        return claims

    # ---- account deletion ----
    def receipt(self, deletion):
        moment, status = now(), deletion["status"]
        if status == "prepared" and deletion["confirm_before"] <= moment:
            status = deletion["status"] = "expired"
        if status == "pending" and deletion["expected"] <= moment:
            status = deletion["status"] = "completed"
            account = self.accounts.get(deletion["account"])
            if account is not None:
                self.remove_account(account)
        chinese = deletion["locale"] == "zh-Hans"
        messages = {
            "prepared": ("Confirm to delete your account.", "确认后将删除你的账号。"),
            "expired": ("The confirmation window has passed.", "确认已过期。"),
            "pending": ("Your account is being deleted.", "账号正在删除。"),
            "completed": ("Your account has been deleted.", "账号已删除。"),
        }
        body = {"deletion_id": deletion["id"], "status": status, "message": messages[status][chinese],
                "receipt_expires_at": iso(deletion["receipt_expires"])}
        if status in ("pending", "completed"):
            body["accepted_at"] = iso(deletion["accepted"])
            body["expected_completion_at"] = iso(deletion["expected"])
        if status == "pending":
            body["retry_after_seconds"] = max(5, self.deletion_delay)
        if status == "completed":
            body["completed_at"] = iso(deletion["expected"])
        return body

    def deletion(self, deletion_id, headers):
        deletion = self.deletions.get(deletion_id)
        token = self.bearer(headers) or ""
        if deletion is None or not hmac.compare_digest(deletion["token"], token):
            raise ApiError(401, "DELETION_TOKEN_INVALID", "This deletion receipt is not valid.")
        return deletion

    # ---- support ----
    def support_image(self, image):
        expires = now() + timedelta(minutes=15)
        stamp = str(int(expires.timestamp()))
        signature = hmac.new(self.secret, f"{image['id']}:{stamp}".encode(), "sha256").hexdigest()
        return {"id": image["id"], "url": f"{self.files}/support/{image['id']}?expires={stamp}&signature={signature}",
                "expires_at": iso(expires), "content_type": image["type"], "byte_size": len(image["data"]),
                "width": image["width"], "height": image["height"]}

    def support_message(self, message):
        body = {"id": message["id"], "sender": message["sender"], "text": message["text"], "sent_at": message["sent_at"],
                "type": "image" if message["image"] else "text"}
        if message["image"]:
            body["image"] = self.support_image(self.support_images[message["id"]])
        return body

    def post_support(self, account, request_id, text_value, image=None):
        if not UUID_RE.match(request_id):
            raise ApiError(400, "INVALID_REQUEST", "client_request_id must be a lowercase UUID.")
        fingerprint = hashlib.sha256(image["data"] if image else text_value.encode()).hexdigest()
        known = self.support_requests.get((account["id"], request_id))
        if known is not None:
            if known[1] != fingerprint:
                raise ApiError(409, "SUPPORT_REQUEST_CONFLICT", "This request id was used for another message.")
            return self.support_message(known[0])
        message = {"id": str(uuid.uuid4()), "sender": "user", "text": text_value, "sent_at": iso(now()),
                   "image": image is not None}
        if image:
            self.support_images[message["id"]] = dict(image, id=message["id"], account=account["id"])
        self.support.setdefault(account["id"], []).append(message)
        self.support_requests[(account["id"], request_id)] = (message, fingerprint)
        return self.support_message(message)


def text(body, key):
    value = body.get(key) if isinstance(body, dict) else None
    if not isinstance(value, str):
        raise ApiError(400, "INVALID_REQUEST", f"'{key}' is required.")
    return value


ROUTES = []


def route(method, pattern):
    def register(handler):
        ROUTES.append((method, re.compile("^" + pattern + "$"), handler))
        return handler
    return register


@route("GET", "/api/v1/legal/documents")
def legal_catalog(store, request):
    if request.query.get("locale", "en") != "en":
        raise ApiError(404, "LOCALE_UNAVAILABLE", "The legal documents are published in English only.")
    return 200, {"documents": [summary for summary, _ in store.legal]}


@route("GET", "/api/v1/legal/documents/([^/]+)")
def legal_document(store, request, document_id):
    for summary, body in store.legal:
        if summary["id"] == document_id:
            return 200, {"document": summary, "body": body}
    raise ApiError(404, "NOT_FOUND", "No such document.")


@route("POST", "/api/v1/auth/email-codes")
def email_codes(store, request):
    return 200, store.send_code(text(request.json, "email").strip(), text(request.json, "purpose"))


@route("POST", "/api/v1/auth/register")
def register(store, request):
    body = request.json
    password, email = text(body, "password"), text(body, "email").strip()
    if not 1 <= len(password) <= 128:
        raise ApiError(400, "INVALID_PASSWORD", "The password must have 1 to 128 characters.")
    if email.lower() in store.by_email:
        raise ApiError(409, "EMAIL_TAKEN", "This email already has an account. Sign in instead.")
    store.consent(body.get("accepted_document_ids"))
    store.use_code(body, "register")
    return 200, store.issue_tokens(store.create_account(email, password))


@route("POST", "/api/v1/auth/login")
def login(store, request):
    account = store.accounts.get(store.by_email.get(text(request.json, "email").strip().lower()))
    if account is None or not store.check_password(account, text(request.json, "password")):
        raise ApiError(401, "INVALID_CREDENTIALS", "The email or the password is wrong.")
    return 200, store.issue_tokens(account)


@route("POST", "/api/v1/auth/password-resets/verify")
def reset_verify(store, request):
    store.use_code(request.json, "reset_password")
    account_id = store.by_email.get(text(request.json, "email").strip().lower())
    if account_id is None:
        raise ApiError(404, "ACCOUNT_NOT_FOUND", "No account uses this email.")
    token, expires = secrets.token_urlsafe(32), now() + timedelta(minutes=15)
    store.resets[token] = {"account": account_id, "expires": expires}
    return 200, {"reset_token": token, "expires_at": iso(expires)}


@route("POST", "/api/v1/auth/password-resets/complete")
def reset_complete(store, request):
    grant = store.resets.get(text(request.json, "reset_token"))
    password = text(request.json, "new_password")
    if grant is None or grant["expires"] <= now() or grant["account"] not in store.accounts:
        raise ApiError(400, "RESET_TOKEN_INVALID", "The reset has expired; start again.")
    if not 1 <= len(password) <= 128:
        raise ApiError(400, "INVALID_PASSWORD", "The password must have 1 to 128 characters.")
    del store.resets[text(request.json, "reset_token")]
    store.accounts[grant["account"]]["password"] = store.password_hash(password)
    store.revoke(grant["account"])
    return 204, None


@route("POST", "/api/v1/auth/social/challenges")
def social_challenge(store, request):
    if text(request.json, "provider") != "google":
        raise ApiError(400, "PROVIDER_UNSUPPORTED", "Only Google sign-in is available.")
    challenge = {"id": str(uuid.uuid4()), "nonce": secrets.token_urlsafe(24), "expires": now() + timedelta(minutes=10)}
    store.challenges[challenge["id"]] = challenge
    return 200, {"challenge_id": challenge["id"], "nonce": challenge["nonce"], "expires_at": iso(challenge["expires"])}


@route("POST", "/api/v1/auth/social/login")
def social_login(store, request):
    if text(request.json, "provider") != "google":
        raise ApiError(400, "PROVIDER_UNSUPPORTED", "Only Google sign-in is available.")
    claims = store.google_identity(request.json)
    account = store.accounts.get(store.by_google.get(claims["sub"]) or store.by_email.get(claims["email"].lower()))
    if account is None:
        store.consent(request.json.get("accepted_document_ids"))
        account = store.create_account(claims["email"], google_sub=claims["sub"])
    elif not account["google"]:
        account["google"] = claims["sub"]
        store.by_google[claims["sub"]] = account["id"]
    return 200, store.issue_tokens(account)


@route("POST", "/api/v1/auth/refresh")
def refresh(store, request):
    grant = store.refresh.pop(text(request.json, "refresh_token"), None)
    if grant is None or grant["expires"] <= now():
        raise ApiError(401, "REFRESH_TOKEN_INVALID", "Sign in again.")
    store.revoke(grant["account"], grant["session"])
    return 200, store.issue_tokens(store.accounts[grant["account"]])


@route("POST", "/api/v1/auth/logout")
def logout(store, request):
    account, grant = store.authorize(request.headers)
    store.revoke(account["id"], grant["session"])
    return 204, None


@route("GET", "/api/v1/me")
def me(store, request):
    return 200, store.profile(store.authorize(request.headers)[0])


@route("GET", "/api/v1/me/security")
def me_security(store, request):
    return 200, store.security(store.authorize(request.headers)[0])


@route("PUT", "/api/v1/me/profile")
def me_profile(store, request):
    account = store.authorize(request.headers)[0]
    form = request.form()
    nickname, bio = form.get("nickname"), form.get("bio")
    if nickname is None or bio is None:
        raise ApiError(400, "INVALID_REQUEST", "nickname and bio are required.")
    nickname, bio = nickname[2].decode("utf-8"), bio[2].decode("utf-8")
    if utf16_length(nickname) > 16 or utf16_length(bio) > 40:
        raise ApiError(422, "INVALID_PROFILE", "The nickname allows 16 characters, the bio 40.")
    avatar = form.get("avatar")
    if avatar is not None:
        if len(avatar[2]) > 8 * 1024 * 1024:
            raise ApiError(413, "IMAGE_TOO_LARGE", "The avatar is too large.")
        if avatar[1] != "image/jpeg" or avatar[2][:2] != b"\xff\xd8":
            raise ApiError(415, "INVALID_IMAGE", "The avatar must be a JPEG image.")
        account["avatar"] = (hashlib.sha256(avatar[2]).hexdigest()[:16], avatar[2])
    account["nickname"], account["bio"] = nickname, bio
    return 200, store.profile(account)


@route("PUT", "/api/v1/me/preferences/language")
def me_language(store, request):
    account = store.authorize(request.headers)[0]
    language = text(request.json, "language")
    if language not in LANGUAGES:
        raise ApiError(400, "INVALID_LANGUAGE", "Unknown language.")
    account["language"] = language
    return 204, None


@route("POST", "/api/v1/me/account-deletion")
def deletion_prepare(store, request):
    account = store.authorize(request.headers)[0]
    locale, proof = text(request.json, "locale"), request.json.get("verification")
    if locale not in ("zh-Hans", "en") or not isinstance(proof, dict):
        raise ApiError(400, "INVALID_REQUEST", "locale and verification are required.")
    if proof.get("provider") == "google":
        if store.google_identity(proof)["sub"] != account["google"]:
            raise ApiError(403, "REAUTHENTICATION_MISMATCH", "This Google account is not the signed-in one.")
    elif proof.get("scope") == "delete_account" or proof.get("provider") == "email":
        if "account_id" in proof and proof["account_id"] != account["id"]:
            raise ApiError(403, "REAUTHENTICATION_MISMATCH", "The verification is for another account.")
        if account["password"] is None:
            raise ApiError(403, "REAUTHENTICATION_REQUIRED", "This account has no password; verify with Google.")
        if not store.check_password(account, text(proof, "password")):
            raise ApiError(403, "REAUTHENTICATION_FAILED", "The password is wrong.")
    else:
        raise ApiError(403, "REAUTHENTICATION_REQUIRED", "Verify your identity first.")
    moment = now()
    deletion = {"id": str(uuid.uuid4()), "account": account["id"], "token": secrets.token_urlsafe(32),
                "status": "prepared", "locale": locale, "confirm_before": moment + timedelta(seconds=store.confirm_window),
                "receipt_expires": moment + timedelta(days=30)}
    store.deletions[deletion["id"]] = deletion
    notice = ("确认后，你的账号、资料和客服记录将被删除，且无法恢复。" if locale == "zh-Hans" else
              "After you confirm, your account, profile and support history are deleted and cannot be restored.")
    return 200, {"deletion_id": deletion["id"], "status": "prepared", "deletion_token": deletion["token"],
                 "confirm_before": iso(deletion["confirm_before"]),
                 "receipt_expires_at": iso(deletion["receipt_expires"]),
                 "completion_window_seconds": store.deletion_delay, "notice": notice}


@route("POST", "/api/v1/account-deletions/([^/]+)/confirm")
def deletion_confirm(store, request, deletion_id):
    deletion = store.deletion(deletion_id, request.headers)
    if text(request.json, "confirmation") != "DELETE_ACCOUNT":
        raise ApiError(400, "CONFIRMATION_REQUIRED", "Confirm with DELETE_ACCOUNT.")
    receipt = store.receipt(deletion)
    if receipt["status"] == "expired":
        raise ApiError(410, "DELETION_CONFIRMATION_EXPIRED", "The confirmation window has passed; start again.")
    if receipt["status"] == "prepared":
        moment = now()
        deletion.update(status="pending", accepted=moment, expected=moment + timedelta(seconds=store.deletion_delay))
        account = store.accounts[deletion["account"]]
        account["disabled"] = True
        store.revoke(account["id"])
        receipt = store.receipt(deletion)
    return 200, receipt


@route("GET", "/api/v1/account-deletions/([^/]+)")
def deletion_status(store, request, deletion_id):
    return 200, store.receipt(store.deletion(deletion_id, request.headers))


@route("POST", "/api/v1/me/support/messages")
def support_text(store, request):
    account = store.authorize(request.headers)[0]
    value = text(request.json, "text")
    if not value.strip() or value != value.strip() or len(value) > 2000:
        raise ApiError(422, "INVALID_TEXT", "The message must have 1 to 2000 characters.")
    return 200, store.post_support(account, text(request.json, "client_request_id"), value)


@route("POST", "/api/v1/me/support/messages/images")
def support_image_upload(store, request):
    account = store.authorize(request.headers)[0]
    form = request.form()
    if "client_request_id" not in form or "image" not in form:
        raise ApiError(400, "INVALID_REQUEST", "client_request_id and image are required.")
    request_id = form["client_request_id"][2].decode("utf-8")
    _, content_type, data = form["image"]
    if content_type not in IMAGE_TYPES:
        raise ApiError(415, "UNSUPPORTED_IMAGE_TYPE", "Send a JPEG, PNG or WebP image.")
    if len(data) > 1024 * 1024:
        raise ApiError(413, "IMAGE_TOO_LARGE", "The image must be at most 1 MiB.")
    size = image_size(data, content_type)
    if not data or size is None or not (size[0] > 0 and size[1] > 0 and size[0] * size[1] <= 24_000_000):
        raise ApiError(422, "INVALID_IMAGE", "The image cannot be read.")
    if (account["id"], request_id) not in store.support_requests:
        day = now().date()
        today = [m for m in store.support.get(account["id"], [])
                 if m["image"] and datetime.fromisoformat(m["sent_at"][:-1]).date() == day]
        if len(today) >= SUPPORT_IMAGES_PER_DAY:
            raise ApiError(429, "SUPPORT_IMAGE_DAILY_LIMIT", "Too many images today; try again tomorrow.")
    image = {"type": content_type, "data": data, "width": size[0], "height": size[1]}
    return 200, store.post_support(account, request_id, "Image", image)


@route("GET", "/api/v1/me/support/images/([^/]+)")
def support_image_record(store, request, image_id):
    account = store.authorize(request.headers)[0]
    image = store.support_images.get(image_id)
    if image is None or image["account"] != account["id"]:
        raise ApiError(404, "NOT_FOUND", "This image was removed.")
    return 200, store.support_image(image)


@route("GET", "/api/v1/me/support/messages")
def support_history(store, request):
    account = store.authorize(request.headers)[0]
    try:
        page_size = int(request.query.get("page_size", "40"))
    except ValueError:
        page_size = 0
    if not 1 <= page_size <= 40:
        raise ApiError(400, "INVALID_PAGE_SIZE", "page_size must be 1 to 40.")
    messages = store.support.get(account["id"], [])
    before = request.query.get("before")
    if before is not None:
        ids = [m["id"] for m in messages]
        if before not in ids:
            raise ApiError(400, "INVALID_CURSOR", "Unknown cursor.")
        messages = messages[:ids.index(before)]
    # Newest first until the page is full or its JSON nears the client's 64 KiB reply limit.
    page, size = [], 100
    for message in reversed(messages):
        body = store.support_message(message)
        size += len(json.dumps(body, ensure_ascii=False).encode()) + 1
        if len(page) == page_size or size > 60_000:
            break
        page.insert(0, body)
    next_before = page[0]["id"] if len(page) < len(messages) else None
    return 200, {"messages": page, "next_before": next_before, "history_revision": 0}


@route("POST", "/_support/replies")
def support_staff_reply(store, request):
    """For runs only: the support staff answers the account with this email (see the top of the file)."""
    account = store.accounts.get(store.by_email.get(text(request.json, "email").strip().lower()))
    value = text(request.json, "text")
    if account is None:
        raise ApiError(404, "ACCOUNT_NOT_FOUND", "No account uses this email.")
    if not value.strip() or utf16_length(value) > 4000:
        raise ApiError(422, "INVALID_TEXT", "A staff reply must have 1 to 4000 characters.")
    message = {"id": str(uuid.uuid4()), "sender": "staff", "text": value, "sent_at": iso(now()), "image": False}
    store.support.setdefault(account["id"], []).append(message)
    return 200, store.support_message(message)


@route("GET", "/api/v1/inspiration/categories")
def inspiration_categories(store, request):
    store.authorize(request.headers)
    return 200, {"items": store.groups}


@route("GET", "/api/v1/inspiration/items")
def inspiration_items(store, request):
    store.authorize(request.headers)
    query = request.query
    try:
        page, page_size = int(query.get("page", "1")), int(query.get("page_size", "20"))
    except ValueError:
        page = page_size = 0
    search = query.get("q", "").strip().lower()
    if page < 1 or not 1 <= page_size <= 100 or len(search) > 128 or any(
            key in query and not UUID_RE.match(query[key]) for key in ("group_id", "category_id")):
        raise ApiError(400, "INVALID_QUERY", "Invalid page, page_size, group_id, category_id or q.")
    found = [item for item in store.items
             if query.get("group_id", item["group_id"]) == item["group_id"]
             and query.get("category_id", item["category_id"]) == item["category_id"]
             and all(word in f"{item['title']} {item['keywords']}".lower() for word in search.split())]
    chosen = found[(page - 1) * page_size:page * page_size]
    return 200, {"items": [store.item(item) for item in chosen], "page": page, "page_size": page_size,
                 "total": len(found)}


@route("GET", "/api/v1/inspiration/items/([^/]+)")
def inspiration_item(store, request, item_id):
    store.authorize(request.headers)
    for item in store.items:
        if item["id"] == item_id:
            return 200, store.item(item)
    raise ApiError(404, "NOT_FOUND", "This item is no longer listed.")


@route("GET", "/files/(inspiration/[^/]+/image\\.png)")
def inspiration_image(store, request, key):
    if key not in store.item_images:
        raise ApiError(404, "NOT_FOUND", "No such image.")
    return 200, ("image/png", store.item_images[key])


@route("GET", "/files/avatars/([^/]+)/([0-9a-f]+)\\.jpg")
def avatar_image(store, request, account_id, digest):
    account = store.accounts.get(account_id)
    if account is None or account["avatar"] is None or account["avatar"][0] != digest:
        raise ApiError(404, "NOT_FOUND", "No such avatar.")
    return 200, ("image/jpeg", account["avatar"][1])


@route("GET", "/files/support/([^/]+)")
def support_file(store, request, image_id):
    image, stamp = store.support_images.get(image_id), request.query.get("expires", "")
    expected = hmac.new(store.secret, f"{image_id}:{stamp}".encode(), "sha256").hexdigest()
    if (image is None or not stamp.isdigit() or int(stamp) < now().timestamp()
            or not hmac.compare_digest(expected, request.query.get("signature", ""))):
        raise ApiError(403, "SIGNATURE_INVALID", "This link has expired.")
    return 200, (image["type"], image["data"])


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"
    store, lock = None, threading.Lock()

    def log_message(self, *args):
        pass

    def form(self):
        """Multipart form parts by name: (filename, content type, bytes)."""
        content_type = self.headers.get("Content-Type", "")
        message = BytesParser(policy=policy.HTTP).parsebytes(
            b"Content-Type: " + content_type.encode("latin-1") + b"\r\n\r\n" + self.body)
        if not message.is_multipart():
            raise ApiError(400, "INVALID_REQUEST", "A multipart form is required.")
        return {part.get_param("name", header="content-disposition"):
                (part.get_filename(), part.get_content_type(), part.get_payload(decode=True) or b"")
                for part in message.iter_parts()}

    def handle_any(self):
        url = urlsplit(self.path)
        self.query = {key: values[0] for key, values in parse_qs(url.query).items()}
        self.body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
        try:
            self.json = json.loads(self.body) if self.body and "json" in self.headers.get("Content-Type", "") else {}
        except ValueError:
            self.json = None
        status, reply, retry_after = 404, {"code": "NOT_FOUND", "message": "Unknown path."}, None
        try:
            for method, pattern, handler in ROUTES:
                match = pattern.match(url.path)
                if match and method == self.command:
                    if self.json is None:
                        raise ApiError(400, "INVALID_REQUEST", "The body is not JSON.")
                    with self.lock:
                        status, reply = handler(self.store, self, *match.groups())
                    break
        except ApiError as error:
            status, reply, retry_after = error.status, {"code": error.code, "message": error.message}, error.retry_after
        except Exception:  # a fault of the stand-in itself: answer 500 and log it
            traceback.print_exc()
            status, reply = 500, {"code": "INTERNAL", "message": "The stand-in failed; see its log."}
        if isinstance(reply, tuple):
            content_type, data = reply
        else:
            content_type, data = "application/json; charset=utf-8", b"" if reply is None else json.dumps(
                reply, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        self.send_header("Cache-Control", "no-store")
        if retry_after is not None:
            self.send_header("Retry-After", str(retry_after))
        self.end_headers()
        self.wfile.write(data)

    do_GET = do_POST = do_PUT = do_DELETE = handle_any


def main():
    parser = argparse.ArgumentParser(description="Stand-in account API server")
    parser.add_argument("--port", type=int, default=0)
    parser.add_argument("--data", help="folder for the TLS certificate and key (default: a new temporary folder)")
    parser.add_argument("--access-ttl", type=int, default=900, help="access token lifetime in seconds")
    parser.add_argument("--deletion-confirm-window", type=int, default=600,
                        help="seconds to confirm a prepared account deletion before it expires")
    parser.add_argument("--deletion-delay", type=int, default=5,
                        help="seconds from a confirmed account deletion to its completion (at least 1)")
    args = parser.parse_args()
    if args.deletion_delay < 1:
        parser.error("--deletion-delay must be at least 1")
    folder = args.data or tempfile.mkdtemp(prefix="account-server-")
    os.makedirs(folder, exist_ok=True)
    certificate, key = os.path.join(folder, "certificate.pem"), os.path.join(folder, "key.pem")
    subprocess.run(["openssl", "req", "-x509", "-newkey", "ec", "-pkeyopt", "ec_paramgen_curve:prime256v1", "-nodes", "-days", "30",
                    "-subj", "/CN=127.0.0.1", "-addext", "subjectAltName=IP:127.0.0.1,DNS:localhost",
                    "-keyout", key, "-out", certificate], check=True, capture_output=True)
    plain = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    secure = ThreadingHTTPServer(("127.0.0.1", 0), Handler)
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(certificate, key)
    secure.socket = context.wrap_socket(secure.socket, server_side=True, do_handshake_on_connect=False)
    Handler.store = Store(args.access_ttl, f"https://127.0.0.1:{secure.server_port}/files",
                          args.deletion_confirm_window, args.deletion_delay)
    print(f"port {plain.server_port}", flush=True)
    print(f"tls {secure.server_port} {certificate}", flush=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    try:
        plain.serve_forever()
    except KeyboardInterrupt:
        sys.exit(0)


if __name__ == "__main__":
    main()
