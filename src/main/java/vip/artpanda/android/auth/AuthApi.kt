/*
 * Calls a remote account service for sign-in, registration, password reset, profile, account
 * deletion, legal documents, support chat and inspiration gallery data. Every call goes through
 * the private send, which builds the URL, headers and body and runs the request on
 * AccountHttpTransport. send turns transport failures and non-2xx statuses into AuthFailure, and
 * otherwise returns the raw text, which callers decode with authJson and usually validate. Three
 * wrappers, deletionDecode, supportDecode and galleryDecode, remap the errors for their features.
 * Login, register and googleLogin all finish in describe, which makes two more calls with the new
 * access token.
 */
package vip.artpanda.android.auth

import java.io.IOException
import java.net.SocketTimeoutException
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.add
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.RequestBody.Companion.toRequestBody
import vip.artpanda.android.inspiration.GalleryError
import vip.artpanda.android.inspiration.GalleryException
import vip.artpanda.android.inspiration.InspirationItem
import vip.artpanda.android.inspiration.InspirationPage
import vip.artpanda.android.inspiration.InspirationPolicy
import vip.artpanda.android.inspiration.InspirationQuery
import vip.artpanda.android.inspiration.InspirationTree
import vip.artpanda.android.support.SupportHistory
import vip.artpanda.android.support.SupportImage
import vip.artpanda.android.support.SupportImageSubmission
import vip.artpanda.android.support.SupportMessage
import vip.artpanda.android.support.SupportMessageType
import vip.artpanda.android.support.SupportProtocol
import vip.artpanda.android.support.SupportSubmission

/**
 * The base URL is parsed when the object is built, so a malformed value throws there rather than
 * on the first request. A transport passed in explicitly makes the client argument unused.
 */
class AuthApi(
    baseUrl: String,
    client: OkHttpClient = AccountHttpTransport.systemClient(),
    private val transport: AccountHttpTransport = AccountHttpTransport.create(client),
) {
    /**
     * Each request path is appended to this base's own path segments.
     */
    private val base = baseUrl.toHttpUrl()

    /**
     * The verification object is embedded as a nested JSON value. The returned DeletionPrepared
     * carries the deletion id and token that confirmDeletion and deletionStatus need, so this call
     * must come first.
     */
    suspend fun prepareDeletion(token: String, locale: String, verification: JsonObject): DeletionPrepared {
        val body = buildJsonObject {
            put("locale", locale)
            put("verification", verification)
        }.toString()
        return deletionDecode {
            send("me/account-deletion", "POST", body, token = token).decode<DeletionPrepared>().validate()
        }
    }

    suspend fun confirmDeletion(prepared: DeletionPrepared): DeletionReceipt {
        // The validation runs outside deletionDecode, so a malformed prepared value fails with its
        // own exception rather than INVALID_RESPONSE.
        prepared.validate()
        return deletionDecode {
            // The bearer token here is the deletion token, not the account access token, and the
            // receipt must match the same deletion id.
            send("account-deletions/${prepared.deletionId}/confirm", "POST", body("confirmation" to "DELETE_ACCOUNT"), token = prepared.deletionToken)
                .decode<DeletionReceipt>()
                .validate(prepared.deletionId)
        }
    }

    suspend fun deletionStatus(prepared: DeletionPrepared): DeletionReceipt {
        prepared.validate()
        return deletionDecode {
            send("account-deletions/${prepared.deletionId}", token = prepared.deletionToken)
                .decode<DeletionReceipt>()
                .validate(prepared.deletionId)
        }
    }

    // Any failure other than cancellation or a server-reported AuthFailure is treated as an unreadable response.
    private suspend fun <T> deletionDecode(block: suspend () -> T): T = try {
        block()
    } catch (cause: CancellationException) {
        // Cancellation is rethrown so the coroutine can cancel instead of reporting an unreadable
        // response.
        throw cause
    } catch (cause: AuthFailure) {
        // AuthFailure from send, including its TIMEOUT and NETWORK cases, keeps its original
        // status and code.
        throw cause
    } catch (_: Exception) {
        invalid()
    }

    suspend fun legalCatalog(locale: String = "en"): List<LegalSummary> {
        // Any locale other than these two fails require with IllegalArgumentException before any
        // request is made.
        require(locale in setOf("zh-Hans", "en"))
        val request = LegalLanguage.forPreference(locale)
        val catalog = send("legal/documents", query = mapOf("locale" to request)).decode<LegalCatalog>()
        // The set comparison plus the size check demands exactly one document of each type. For
        // example, two user_agreement entries give a set of size one and are rejected, and every
        // document must carry the requested locale.
        if (
            catalog.documents.size != 2 ||
            catalog.documents.map { it.documentType }.toSet() != setOf("user_agreement", "privacy_policy") ||
            catalog.documents.any { it.locale != request }
        ) invalid()
        return catalog.documents
    }

    suspend fun legalContent(summary: LegalSummary): LegalContent {
        val content = send("legal/documents/${summary.id}").decode<LegalContent>()
        // The comparison uses the != operator, so LegalSummary's equals decides whether the
        // fetched document matches the summary it was requested for.
        if (content.document != summary) invalid()
        return content
    }

    /**
     * The returned receipt provides the challengeId and generation that register and verifyReset
     * later read from EmailChallenge.receipt.
     */
    suspend fun requestCode(email: String, purpose: String): CodeReceipt =
        send("auth/email-codes", "POST", body("email" to email, "purpose" to purpose)).decode()

    suspend fun login(email: String, password: String): LoginResult =
        send("auth/login", "POST", body("email" to email, "password" to password)).decode<Tokens>().describe(email, "email")

    suspend fun register(challenge: EmailChallenge, code: String, password: String, documents: List<String>): LoginResult {
        // The challenge must have been issued for registration. A reset challenge fails require
        // here.
        require(challenge.purpose == "register")
        val body = buildJsonObject {
            put("email", challenge.email)
            put("challenge_id", challenge.receipt.challengeId)
            put("generation", challenge.receipt.generation)
            put("code", code)
            put("password", password)
            // The accepted document ids are sent in the caller's order as a JSON array of strings.
            putJsonArray("accepted_document_ids") { documents.forEach { add(it) } }
        }.toString()
        return send("auth/register", "POST", body).decode<Tokens>().describe(challenge.email, "email")
    }

    suspend fun verifyReset(challenge: EmailChallenge, code: String): ResetGrant {
        require(challenge.purpose == "reset_password")
        val body = body(
            "email" to challenge.email,
            "challenge_id" to challenge.receipt.challengeId,
            "generation" to challenge.receipt.generation,
            "code" to code,
        )
        // The returned grant's resetToken is the only input completeReset takes besides the new
        // password.
        return send("auth/password-resets/verify", "POST", body).decode()
    }

    suspend fun completeReset(grant: ResetGrant, password: String) {
        // The response text is discarded, so a 2xx status alone signals success.
        send("auth/password-resets/complete", "POST", body("reset_token" to grant.resetToken, "new_password" to password))
    }

    suspend fun googleChallenge(): SocialChallenge =
        send("auth/social/challenges", "POST", body("provider" to "google")).decode()

    /**
     * The email argument is used only to label the resulting session and is not sent. The server
     * sees the challenge id and the Google ID token.
     */
    suspend fun googleLogin(challenge: SocialChallenge, idToken: String, email: String, documents: List<String>): LoginResult {
        val body = buildJsonObject {
            put("provider", "google")
            put("challenge_id", challenge.challengeId)
            put("id_token", idToken)
            putJsonArray("accepted_document_ids") { documents.forEach { add(it) } }
        }.toString()
        return send("auth/social/login", "POST", body).decode<Tokens>().describe(email, "google")
    }

    // Validates the issued tokens, then loads profile and security state to build the session.
    private suspend fun Tokens.describe(email: String, provider: String): LoginResult {
        try {
            validate()
        } catch (_: IllegalArgumentException) {
            invalid()
        }
        val profile = me(accessToken)
        try {
            UUID.fromString(profile.publicId)
        } catch (_: IllegalArgumentException) {
            invalid()
        }
        val security = security(accessToken)
        return LoginResult(
            AccountSession(accountId = profile.publicId, email = email, provider = provider, tokens = this),
            profile,
            security,
        )
    }

    suspend fun me(token: String): AccountProfile = send("me", token = token).decode()

    suspend fun security(token: String): AccountSecurity = send("me/security", token = token).decode()

    /**
     * The limits count UTF-16 chars via String.length, so a 16-char nickname passes and 17 fails
     * before any upload.
     */
    suspend fun saveProfile(token: String, name: String, bio: String, avatar: ByteArray?): AccountProfile {
        require(name.length <= 16 && bio.length <= 40)
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("nickname", name)
            .addFormDataPart("bio", bio)
        // The avatar is always labelled image/jpeg under the filename avatar.jpg, whatever its
        // bytes are.
        if (avatar != null) body.addFormDataPart("avatar", "avatar.jpg", avatar.toRequestBody("image/jpeg".toMediaType()))
        return send("me/profile", "PUT", token = token, body = body.build()).decode()
    }

    suspend fun setLanguage(token: String, language: String) {
        // Only these four values pass. Anything else throws IllegalArgumentException locally.
        require(language in setOf("system", "zh-Hans", "zh-Hant", "en"))
        send("me/preferences/language", "PUT", body("language" to language), token = token)
    }

    /**
     * Unlike describe, a failed token validation here is not remapped to INVALID_RESPONSE.
     */
    suspend fun refresh(refreshToken: String): Tokens =
        send("auth/refresh", "POST", body("refresh_token" to refreshToken)).decode<Tokens>().validate()

    suspend fun logout(token: String) {
        // Because the method is POST with no json, send attaches an empty application/json body.
        send("auth/logout", "POST", token = token)
    }

    suspend fun submitSupportMessage(token: String, request: SupportSubmission): SupportMessage {
        // The request is checked before the network is touched, so invalid input never reaches the
        // server.
        request.validate()
        return supportDecode {
            val message = send(
                "me/support/messages",
                "POST",
                authJson.encodeToString(SupportSubmission.serializer(), request),
                token = token,
                maximumBytes = 65_536,
            ).decode<SupportMessage>().validate()
            // The server's echo must be a user text message with exactly the submitted text. A
            // failed require inside supportDecode surfaces as INVALID_RESPONSE.
            require(
                message.sender == "user" &&
                    message.type == SupportMessageType.TEXT &&
                    message.text == request.text
            )
            message
        }
    }

    suspend fun submitSupportImage(token: String, request: SupportImageSubmission): SupportMessage {
        request.validate()
        val extension = SupportProtocol.IMAGE_FORMATS.getValue(request.contentType)
        // Using the request id as the multipart boundary makes repeated sends of the same
        // submission produce identical bodies.
        val body = MultipartBody.Builder(request.requestId)
            .setType(MultipartBody.FORM)
            .addFormDataPart("client_request_id", request.requestId)
            .addFormDataPart(
                "image",
                "image.$extension",
                request.bytes.toRequestBody(request.contentType.toMediaType()),
            )
            .build()
        return supportDecode {
            val message = send(
                "me/support/messages/images",
                "POST",
                token = token,
                body = body,
                maximumBytes = 65_536,
            ).decode<SupportMessage>().validate()
            // The echoed image must report the same content type and byte size. For example, a
            // 1,200,000-byte upload must come back with a byteSize of 1200000.
            require(
                message.sender == "user" &&
                    message.image?.contentType == request.contentType &&
                    message.image?.byteSize == request.bytes.size.toLong()
            )
            message
        }
    }

    suspend fun supportImage(token: String, id: String): SupportImage {
        require(SupportProtocol.validId(id))
        return supportDecode {
            val image = send(
                "me/support/images/$id",
                token = token,
                maximumBytes = 65_536,
            ).decode<SupportImage>().validate()
            require(image.id == id)
            image
        }
    }

    suspend fun supportMessages(token: String, before: String?): SupportHistory {
        // The cursor is checked before use, and a null cursor requests the newest page. The page
        // size is fixed at 40.
        require(before == null || SupportProtocol.validCursor(before))
        val query = buildMap {
            put("page_size", "40")
            if (before != null) put("before", before)
        }
        return supportDecode {
            send("me/support/messages", token = token, query = query)
                .decode<SupportHistory>()
                .validate(before)
        }
    }

    private suspend fun <T> supportDecode(block: suspend () -> T): T = try {
        block()
    } catch (cause: CancellationException) {
        throw cause
    } catch (cause: AuthFailure) {
        throw cause
    } catch (_: Exception) {
        // The text differs from invalid() only in naming the support service, and status 0 marks a
        // failure detected on the client.
        throw AuthFailure(0, "INVALID_RESPONSE", "客服服务返回了无法识别的内容，请重试。")
    }

    suspend fun inspirationCategories(token: String): InspirationTree =
        galleryDecode { send("inspiration/categories", token = token).decode<InspirationTree>().validated() }

    suspend fun inspirationItems(token: String, query: InspirationQuery): InspirationPage {
        // The parameters are built outside galleryDecode, so exceptions thrown while building them
        // are not remapped.
        val parameters = query.parameters()
        return galleryDecode {
            send("inspiration/items", token = token, query = parameters)
                .decode<InspirationPage>()
                .validated(query)
        }
    }

    suspend fun inspirationItem(token: String, id: String): InspirationItem {
        // A malformed id is rejected as INVALID_QUERY without sending a request.
        if (!InspirationPolicy.validId(id)) throw GalleryException(GalleryError.INVALID_QUERY)
        return galleryDecode {
            // Single items are capped at 64 KiB of response instead of send's 2 MiB default.
            val item = send("inspiration/items/$id", token = token, maximumBytes = 64 * 1024L)
                .decode<InspirationItem>()
                .validated()
            if (item.id != id) throw GalleryException(GalleryError.INVALID_RESPONSE)
            item
        }
    }

    // Maps decoding and transport failures onto gallery and account errors.
    private suspend fun <T> galleryDecode(block: suspend () -> T): T = try {
        block()
    } catch (cause: SerializationException) {
        throw GalleryException(GalleryError.INVALID_RESPONSE, cause)
    } catch (cause: AuthFailure) {
        // This catches both the client's own invalid() and a server error whose code is
        // INVALID_RESPONSE, turning them into a gallery error. Other codes pass through unchanged.
        if (cause.code == "INVALID_RESPONSE") {
            throw GalleryException(GalleryError.INVALID_RESPONSE, cause)
        }
        throw cause
    } catch (cause: IOException) {
        throw if (cause is SocketTimeoutException) {
            AuthFailure(0, "TIMEOUT", "请求超时，请检查网络后重试。")
        } else {
            AuthFailure(0, "NETWORK", "暂时无法连接账号服务，请检查网络后重试。")
        }
    }

    /**
     * Every value becomes a JSON string, so numeric-looking fields such as generation are sent
     * quoted.
     */
    private fun body(vararg fields: Pair<String, String>): String = buildJsonObject {
        fields.forEach { (field, value) -> put(field, value) }
    }.toString()

    private fun invalid(): Nothing =
        throw AuthFailure(0, "INVALID_RESPONSE", "账号服务返回了无法识别的内容，请重试。")

    private suspend fun send(
        path: String,
        method: String = "GET",
        json: String? = null,
        token: String? = null,
        query: Map<String, String> = emptyMap(),
        body: RequestBody? = null,
        maximumBytes: Long = 2 * 1024 * 1024L,
    ): String {
        // Path strings are split on slashes into segments, and query values are percent-encoded by
        // addQueryParameter.
        val url = base.newBuilder().addPathSegments(path).apply {
            query.forEach { (name, value) -> addQueryParameter(name, value) }
        }.build()
        val builder = Request.Builder().url(url).header("Accept", "application/json").header("Cache-Control", "no-store")
        // The bearer header is added only when a token is given, so login, register and refresh go
        // unauthenticated.
        token?.let { builder.header("Authorization", "Bearer $it") }
        // GET never carries a body. Otherwise an explicit RequestBody wins over json, and with
        // neither, an empty JSON-typed body is sent.
        val requestBody = if (method == "GET") null else body ?: json.orEmpty().toRequestBody("application/json".toMediaType())
        val request = builder.method(method, requestBody).build()
        val response = try {
            transport.execute(request, maximumBytes)
        } catch (cause: AccountAttemptFailure) {
            // Transport failures become AuthFailure with status 0, TIMEOUT when the attempt timed
            // out and NETWORK otherwise.
            throw if (cause.timedOut) AuthFailure(0, "TIMEOUT", "请求超时，请检查网络后重试。")
            else AuthFailure(0, "NETWORK", "暂时无法连接账号服务，请检查网络后重试。")
        }

        if (response.status !in 200..299) {
            // The error envelope is optional. Unparseable or non-object text leaves envelope null
            // so the fallbacks apply.
            val envelope = runCatching { authJson.parseToJsonElement(response.text).jsonObject }.getOrNull()
            // Without a server code, the status fills in. A 503 with an empty body becomes
            // HTTP_503.
            val code = envelope?.get("code")?.jsonPrimitive?.content ?: "HTTP_${response.status}"
            // The server message is cut to 300 chars, and a blank message falls back to the
            // generic text.
            val message = envelope?.get("message")?.jsonPrimitive?.content
                ?.take(300)
                ?.takeIf(String::isNotBlank)
                ?: "账号服务请求失败，请稍后重试。"
            // A Retry-After value that is not a whole number becomes null.
            throw AuthFailure(response.status, code, message, response.retryAfter?.toLongOrNull())
        }
        return response.text
    }

    /**
     * Type mismatches throw SerializationException, which galleryDecode maps and the other
     * wrappers treat as unreadable.
     */
    private inline fun <reified T> String.decode(): T = authJson.decodeFromString(this)
}
