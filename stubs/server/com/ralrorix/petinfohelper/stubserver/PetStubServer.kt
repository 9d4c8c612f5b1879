/*
 * Stand-in for the app's server, which can't be had here: a small local HTTP server (JDK HttpServer
 * + Gson) answering sign-in, pet sync and feedback in the app's envelope
 * {"code":0,"message":"ok","data":...,"error_code":null}, from what it receives and holds in memory.
 * Sign-in is a plain stand-in: the 6-digit code is printed to the console instead of sent by SMS,
 * and tests read it with codeFor(phone).
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test
 *      -Dexec.mainClass=com.ralrorix.petinfohelper.stubserver.PetStubServer -Dexec.args="8080"
 */
package com.ralrorix.petinfohelper.stubserver

import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.random.Random

class PetStubServer private constructor(private val http: HttpServer) {

    private class SentCode(val code: String, val expiresAt: Long)
    private class User(val id: String, val nickname: String, val phone: String)
    private class Store {
        val babies = LinkedHashMap<String, JsonElement>()
        val records = LinkedHashMap<String, JsonElement>()
    }
    private class HttpError(val status: Int, val errorCode: String?, message: String) : Exception(message)

    private val gson = GsonBuilder().serializeNulls().create()
    private val codes = ConcurrentHashMap<String, SentCode>()
    private val usersByPhone = ConcurrentHashMap<String, User>()
    private val sessions = ConcurrentHashMap<String, User>()
    private val stores = ConcurrentHashMap<String, Store>()
    private val feedbacks = ArrayList<JsonObject>()
    private val ids = AtomicLong(0)

    val port: Int get() = http.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port/api/"

    /** The last code made for [phone] by send_code (null if none is pending). */
    fun codeFor(phone: String): String? = codes[phone]?.code

    fun stop() = http.stop(0)

    @Synchronized
    private fun handle(ex: HttpExchange) {
        val (status, json) = try {
            200 to envelope(0, "ok", route(ex.requestMethod, ex.requestURI.path, ex), null)
        } catch (e: HttpError) {
            e.status to envelope(e.status, e.message ?: "", JsonNull.INSTANCE, e.errorCode)
        }
        val bytes = gson.toJson(json).toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun route(method: String, path: String, ex: HttpExchange): JsonElement = when ("$method $path") {
        "POST /api/petmemo/v1/auth/send_code/v2" -> sendCode(body(ex))
        "POST /api/petmemo/v1/auth/login/v2" -> login(body(ex))
        "GET /api/petmemo/v1/auth/me/v2" -> userJson(caller(ex))
        "GET /api/child/v1/sync/bootstrap" -> bootstrap(caller(ex))
        "POST /api/child/v1/sync/push" -> push(caller(ex), body(ex))
        "POST /api/petmemo/v1/feedback" -> feedback(body(ex))
        "POST /api/feedback/submit" -> genericFeedback(body(ex))
        else -> throw HttpError(404, "NOT_FOUND", "not found: $method $path")
    }

    private fun sendCode(req: JsonObject): JsonElement {
        val phone = text(req, "phone") ?: throw HttpError(400, "BAD_REQUEST", "手机号不能为空")
        val code = "%06d".format(Random.nextInt(1_000_000))
        codes[phone] = SentCode(code, System.currentTimeMillis() + CODE_TTL_SECONDS * 1000L)
        println("PetStubServer: code for $phone is $code")
        return JsonObject().apply { addProperty("expire_seconds", CODE_TTL_SECONDS) }
    }

    private fun login(req: JsonObject): JsonElement {
        val phone = text(req, "phone").orEmpty()
        val sent = codes[phone]
        if (sent == null || sent.code != text(req, "code") || System.currentTimeMillis() > sent.expiresAt) {
            throw HttpError(400, "INVALID_CODE", "验证码错误或已过期")
        }
        codes.remove(phone)
        val user = usersByPhone.getOrPut(phone) { User("u${ids.incrementAndGet()}", "用户${phone.takeLast(4)}", phone) }
        val token = UUID.randomUUID().toString()
        sessions[token] = user
        return JsonObject().apply {
            addProperty("token", token)
            add("user", userJson(user))
        }
    }

    private fun bootstrap(user: User): JsonElement {
        val store = stores.getOrPut(user.id) { Store() }
        return JsonObject().apply {
            add("babies", JsonArray().apply { store.babies.values.forEach { add(it) } })
            add("records", JsonArray().apply { store.records.values.forEach { add(it) } })
        }
    }

    private fun push(user: User, req: JsonObject): JsonElement {
        val store = stores.getOrPut(user.id) { Store() }
        putById(req, "babies", store.babies)
        putById(req, "records", store.records)
        return JsonObject().apply {
            addProperty("babies", store.babies.size)
            addProperty("records", store.records.size)
        }
    }

    private fun putById(req: JsonObject, key: String, into: MutableMap<String, JsonElement>) {
        val items = req.get(key)?.takeIf { it.isJsonArray }?.asJsonArray ?: return
        for (item in items) {
            val id = (item as? JsonObject)?.get("id")?.takeIf { it.isJsonPrimitive }?.asString ?: continue
            into[id] = item
        }
    }

    private fun feedback(req: JsonObject): JsonElement {
        required(req, "content")
        required(req, "contact")
        val id = "fb-${ids.incrementAndGet()}"
        val now = System.currentTimeMillis()
        feedbacks += req.deepCopy().apply { addProperty("id", id); addProperty("submitted_at", now) }
        return JsonObject().apply {
            addProperty("id", id)
            addProperty("status", "received")
            addProperty("submitted_at", now)
        }
    }

    private fun genericFeedback(req: JsonObject): JsonElement {
        required(req, "message")
        val id = "gf-${ids.incrementAndGet()}"
        feedbacks += req.deepCopy().apply { addProperty("id", id) }
        return JsonObject().apply { addProperty("id", id) }
    }

    private fun required(req: JsonObject, field: String) {
        if (text(req, field) == null) {
            throw HttpError(422, "VALIDATION_ERROR", "VALIDATION_ERROR: $field is required")
        }
    }

    private fun caller(ex: HttpExchange): User {
        val header = ex.requestHeaders.getFirst("Authorization").orEmpty()
        val token = header.removePrefix("Bearer ").trim()
        return sessions[token] ?: throw HttpError(401, "UNAUTHORIZED", "未登录或登录已失效")
    }

    private fun body(ex: HttpExchange): JsonObject {
        val raw = ex.requestBody.use { it.readBytes().toString(Charsets.UTF_8) }
        val parsed = runCatching { JsonParser.parseString(raw) }.getOrNull()
        return parsed as? JsonObject ?: throw HttpError(400, "BAD_REQUEST", "请求体不是 JSON 对象")
    }

    /** The field as a non-blank string, or null. */
    private fun text(req: JsonObject, field: String): String? =
        req.get(field)?.takeIf { it.isJsonPrimitive }?.asString?.takeIf { it.isNotBlank() }

    private fun userJson(user: User) = JsonObject().apply {
        addProperty("id", user.id)
        addProperty("nickname", user.nickname)
        addProperty("phone", user.phone)
    }

    private fun envelope(code: Int, message: String, data: JsonElement, errorCode: String?) = JsonObject().apply {
        addProperty("code", code)
        addProperty("message", message)
        add("data", data)
        addProperty("error_code", errorCode)
    }

    companion object {
        private const val CODE_TTL_SECONDS = 300

        /** Starts on 127.0.0.1:[port] (0 picks a free port). */
        @JvmStatic
        fun start(port: Int = 0): PetStubServer {
            val http = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
            val server = PetStubServer(http)
            http.createContext("/api/") { server.handle(it) }
            http.start()
            return server
        }

        @JvmStatic
        fun main(args: Array<String>) {
            val server = start(args.firstOrNull()?.toIntOrNull() ?: 8080)
            println("PetStubServer: base URL ${server.baseUrl}")
            Thread.currentThread().join()
        }
    }
}
