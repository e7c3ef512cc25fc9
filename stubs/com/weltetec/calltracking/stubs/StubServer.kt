// Stands in for the company's server behind the app's fixed host names: calltracking.example
// (enrollment, profile, heartbeat, binding evidence, calls), call.calltrack.example (registered-number
// check), calls.example (recording uploads) and app-updates.example (update manifest and APK).
// An in-process HTTPS server on port 443 of the address the hosts file gives those names
// (127.0.0.1); stubs/make-tls.sh makes its certificate and that hosts file, and surefire's argLine
// points the JVM's name lookup and trust store at them.
package com.weltetec.calltracking.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.Closeable
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader
import okio.buffer
import okio.source
import org.json.JSONArray
import org.json.JSONObject

/**
 * The server's state and its answers. Start one per test with [start] and [close] it after;
 * seed it with [addEmployee], [issueEnrollmentCode], [publishUpdate], and read what it received
 * from [devices], [heartbeats], [bindingEvidence], [calls], [recordings] and [requests].
 */
class StubServer private constructor() : Closeable {

    class Employee(val code: String, val name: String, var registeredNumber: String?)

    class EnrollmentCode(val code: String, val employeeCode: String, val expiresAtMillis: Long) {
        var usedAtMillis: Long? = null
    }

    class Device(val publicId: String, val token: String, val employeeCode: String) {
        var revoked = false
        /** The business number the server assigned to this device after a verified number check. */
        var trackedNumber: String? = null
    }

    data class Heartbeat(val devicePublicId: String, val appVersion: String, val atMillis: Long)

    data class BindingEvidence(
        val devicePublicId: String,
        val trackedNumber: String,
        val phoneAccountComponentName: String,
        val phoneAccountId: String,
        val atMillis: Long,
    )

    data class ReceivedCall(
        val publicId: String,
        val devicePublicId: String,
        val sourceCallLogId: Long,
        val phoneNumber: String,
        val direction: String,
        val startedAtMillis: Long,
        val durationSeconds: Long,
        val phoneAccountComponentName: String,
        val phoneAccountId: String,
    )

    class Recording(
        val publicId: String,
        val callPublicId: String,
        val filename: String,
        val mimeType: String?,
        val bytes: ByteArray,
    ) {
        val sha256: String = sha256(bytes)
    }

    class Update(val versionCode: Int, val versionName: String, val notes: String?, val apk: ByteArray) {
        val apkPath = "/updates/app-$versionCode.apk"
    }

    private class Answer(
        val status: Int,
        val body: ByteArray,
        val contentType: String = "application/json; charset=utf-8",
        val headers: Map<String, String> = emptyMap(),
    )

    private val random = SecureRandom()
    private val employees = linkedMapOf<String, Employee>()
    private val enrollmentCodes = linkedMapOf<String, EnrollmentCode>()
    private val deviceList = mutableListOf<Device>()
    private val heartbeatList = mutableListOf<Heartbeat>()
    private val evidenceList = mutableListOf<BindingEvidence>()
    private val callList = mutableListOf<ReceivedCall>()
    private val recordingList = mutableListOf<Recording>()
    private val requestList = mutableListOf<String>()
    private var update: Update? = null
    private var nextRecordingFailure: Int? = null
    private var nextRecordingRetryAfter: Long? = null
    private val nextAnswers = mutableMapOf<String, Answer>()
    private val cutPaths = mutableSetOf<String>()

    private lateinit var server: HttpsServer
    private lateinit var executor: ExecutorService

    // ---- seeding and reading, for tests ----

    @Synchronized
    fun addEmployee(code: String, name: String, registeredNumber: String?): Employee =
        Employee(code, name, registeredNumber).also { employees[code] = it }

    /** A one-time code for [employeeCode], "ABCD-1234-EFGH-5678", valid for [validForMillis]. */
    @Synchronized
    fun issueEnrollmentCode(employeeCode: String, validForMillis: Long = 15 * 60_000L): String {
        require(employeeCode in employees) { "Unknown employee $employeeCode" }
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val raw = String(CharArray(16) { alphabet[random.nextInt(alphabet.length)] })
        enrollmentCodes[raw] = EnrollmentCode(raw, employeeCode, System.currentTimeMillis() + validForMillis)
        return raw.chunked(4).joinToString("-")
    }

    /** Revokes the device: its token then answers 401 everywhere. */
    @Synchronized
    fun revokeDevice(devicePublicId: String) {
        deviceList.first { it.publicId == devicePublicId }.revoked = true
    }

    @Synchronized
    fun publishUpdate(versionCode: Int, versionName: String, apk: ByteArray, notes: String? = null) {
        update = Update(versionCode, versionName, notes, apk)
    }

    /**
     * The next recording upload is answered with [status] (429 with Retry-After, 507 or 409 with
     * storage details, 5xx) after the server has read it.
     */
    @Synchronized
    fun failNextRecordingUpload(status: Int, retryAfterSeconds: Long? = null) {
        nextRecordingFailure = status
        nextRecordingRetryAfter = retryAfterSeconds
    }

    /** The next request to [path] ("/api/v1/device/binding/evidence") is answered with [status] and raw [body] instead. */
    @Synchronized
    fun failNextRequest(path: String, status: Int, body: String) {
        nextAnswers[path] = Answer(status, body.toByteArray())
    }

    /** The next answer to [path] is handled as usual, but the connection drops halfway through its body. */
    @Synchronized
    fun dropNextResponseBody(path: String) {
        cutPaths += path
    }

    @Synchronized fun devices(): List<Device> = deviceList.toList()
    @Synchronized fun heartbeats(): List<Heartbeat> = heartbeatList.toList()
    @Synchronized fun bindingEvidence(): List<BindingEvidence> = evidenceList.toList()
    @Synchronized fun calls(): List<ReceivedCall> = callList.toList()
    @Synchronized fun recordings(): List<Recording> = recordingList.toList()
    /** Every request answered, as "POST calltracking.example/api/v1/device/enroll 200". */
    @Synchronized fun requests(): List<String> = requestList.toList()

    override fun close() {
        server.stop(0)
        executor.shutdownNow()
    }

    // ---- HTTP ----

    private fun handle(exchange: HttpExchange) {
        exchange.use {
            val host = exchange.requestHeaders.getFirst("Host").orEmpty().substringBefore(':').lowercase()
            val path = exchange.requestURI.path
            val answer = synchronized(this) { nextAnswers.remove(path) } ?: try {
                route(exchange, exchange.requestMethod, host, path)
            } catch (e: Exception) {
                refusal(500, "SERVER_ERROR", e.toString())
            }
            synchronized(this) { requestList += "${exchange.requestMethod} $host$path ${answer.status}" }
            answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            exchange.responseHeaders.add("Content-Type", answer.contentType)
            exchange.sendResponseHeaders(answer.status, if (answer.body.isEmpty()) -1 else answer.body.size.toLong())
            val cut = synchronized(this) { cutPaths.remove(path) }
            val sent = if (cut) answer.body.size / 2 else answer.body.size
            if (answer.body.isNotEmpty()) exchange.responseBody.write(answer.body, 0, sent)
        }
    }

    private fun route(exchange: HttpExchange, method: String, host: String, path: String): Answer =
        when ("$method $host$path") {
            "POST calltracking.example/api/v1/device/enroll" -> enroll(readJson(exchange))
            "GET calltracking.example/api/v1/device/profile" -> authenticated(exchange) { profile(it) }
            "POST calltracking.example/api/v1/device/heartbeat" ->
                authenticated(exchange) { heartbeat(it, readJson(exchange)) }
            "POST calltracking.example/api/v1/device/binding/evidence" ->
                authenticated(exchange) { receiveBindingEvidence(it, readJson(exchange)) }
            "POST calltracking.example/api/v1/device/calls" ->
                authenticated(exchange) { receiveCalls(it, readJson(exchange)) }
            "POST call.calltrack.example/api/v1/device/registered-number/check" ->
                authenticated(exchange) { checkRegisteredNumber(it, readJson(exchange)) }
            "POST calls.example/api/v1/device/recordings" ->
                authenticated(exchange) { receiveRecording(it, exchange) }
            "GET app-updates.example/updates/android-version.json" -> updateManifest()
            else -> if (method == "GET" && host == "app-updates.example") apk(path)
            else refusal(404, "NOT_FOUND", "No such endpoint.")
        }

    private fun readJson(exchange: HttpExchange): JSONObject? {
        val text = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        return try { JSONObject(text) } catch (_: Exception) { null }
    }

    private fun authenticated(exchange: HttpExchange, block: (Device) -> Answer): Answer {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim()
        val device = synchronized(this) { deviceList.firstOrNull { it.token == token && !it.revoked } }
            ?: return refusal(401, "UNAUTHENTICATED", "The device token is not valid.")
        return block(device)
    }

    @Synchronized
    private fun enroll(body: JSONObject?): Answer {
        // Codes are matched on their letters and digits, so the dashed and the bare form are one code.
        val key = body?.optString("enrollment_code").orEmpty().uppercase().filter { it.isLetterOrDigit() }
        val issued = enrollmentCodes[key]
            ?: return refusal(404, "ENROLLMENT_CODE_INVALID", "This enrollment code is not valid.")
        if (issued.usedAtMillis != null) {
            return refusal(410, "ENROLLMENT_CODE_USED", "This enrollment code has already been used.")
        }
        val now = System.currentTimeMillis()
        if (now >= issued.expiresAtMillis) {
            return refusal(410, "ENROLLMENT_CODE_EXPIRED", "This enrollment code has expired.")
        }
        issued.usedAtMillis = now
        val employee = employees.getValue(issued.employeeCode)
        val device = Device("dev_" + randomId(), "dvc1_" + base64Url(32), employee.code)
        deviceList += device
        return ok(
            JSONObject()
                .put("device_public_id", device.publicId)
                .put("device_token", device.token)
                .put("employee", employeeJson(employee))
        )
    }

    @Synchronized
    private fun profile(device: Device): Answer =
        ok(JSONObject().put("employee", employeeJson(employees.getValue(device.employeeCode))))

    @Synchronized
    private fun heartbeat(device: Device, body: JSONObject?): Answer {
        val appVersion = body?.optString("app_version")?.trim().orEmpty()
        if (appVersion.isEmpty()) return refusal(422, "APP_VERSION_REQUIRED", "The app version is missing.")
        heartbeatList += Heartbeat(device.publicId, appVersion, System.currentTimeMillis())
        return ok(JSONObject())
    }

    /**
     * Checks the entered number against the employee's registered number; when the selected SIM's
     * number is sent too (or reported unavailable), a match also assigns the number to the device.
     */
    @Synchronized
    private fun checkRegisteredNumber(device: Device, body: JSONObject?): Answer {
        val registered = employees.getValue(device.employeeCode).registeredNumber
            ?: return refusal(409, "REGISTERED_BUSINESS_NUMBER_MISSING", "No business number is registered for this employee.")
        val registeredComparable = comparable(registered)
        if (comparable(body?.optString("phone_number").orEmpty()) != registeredComparable) {
            return refusal(422, "REGISTERED_BUSINESS_NUMBER_MISMATCH", "The number does not match the registered business number.")
        }
        val simNumber = body?.optString("selected_sim_phone_number")?.takeIf { it.isNotBlank() }
        if (simNumber != null) {
            val simComparable = comparable(simNumber)
                ?: return refusal(422, "SELECTED_SIM_NUMBER_INVALID", "The selected SIM number is not a phone number.")
            if (simComparable != registeredComparable) {
                return refusal(422, "SELECTED_SIM_NUMBER_MISMATCH", "The selected SIM does not hold the registered business number.")
            }
        }
        val answer = JSONObject().put("match", true)
        if (simNumber != null || body?.optBoolean("selected_sim_number_unavailable", false) == true) {
            device.trackedNumber = registered
            answer.put("tracked_number_authority", "verified")
        }
        return ok(answer)
    }

    @Synchronized
    private fun receiveBindingEvidence(device: Device, body: JSONObject?): Answer {
        val trackedNumber = device.trackedNumber
            ?: return refusal(409, "TRACKED_NUMBER_NOT_ASSIGNED", "No business number is assigned to this device yet.")
        val component = body?.optString("phone_account_component_name")?.trim().orEmpty()
        val accountId = body?.optString("phone_account_id")?.trim().orEmpty()
        if (component.isEmpty() || accountId.isEmpty()) {
            return refusal(422, "BINDING_EVIDENCE_INVALID", "The call account evidence is incomplete.")
        }
        evidenceList += BindingEvidence(device.publicId, trackedNumber, component, accountId, System.currentTimeMillis())
        return ok(
            JSONObject().put(
                "tracked_number_binding",
                JSONObject().put("status", "verified").put("phone_number", trackedNumber)
            )
        )
    }

    /** Holds each valid call once; "accepted" counts the calls of the batch the server holds. */
    @Synchronized
    private fun receiveCalls(device: Device, body: JSONObject?): Answer {
        val items: JSONArray = body?.optJSONArray("calls")
            ?: return refusal(422, "CALLS_REQUIRED", "The request holds no calls.")
        var accepted = 0
        for (i in 0 until items.length()) {
            val item = items.optJSONObject(i) ?: continue
            val sourceId = item.optLong("source_call_log_id", 0L)
            val startedAt = item.optLong("started_at_ms", 0L)
            val duration = item.optLong("duration_seconds", -1L)
            val direction = item.optString("direction")
            if (sourceId <= 0L || startedAt <= 0L || duration < 0L || direction !in DIRECTIONS) continue
            if (findCall(device, sourceId, startedAt) == null) {
                callList += ReceivedCall(
                    publicId = "call_" + randomId(),
                    devicePublicId = device.publicId,
                    sourceCallLogId = sourceId,
                    phoneNumber = item.optString("phone_number"),
                    direction = direction,
                    startedAtMillis = startedAt,
                    durationSeconds = duration,
                    phoneAccountComponentName = item.optString("phone_account_component_name"),
                    phoneAccountId = item.optString("phone_account_id"),
                )
            }
            accepted++
        }
        return ok(JSONObject().put("accepted", accepted))
    }

    /**
     * Multipart: source_call_log_id, started_at_ms and the "recording" file. A call the server has
     * not received is 404; the same file again is "duplicate"; another file for the call is 409.
     */
    private fun receiveRecording(device: Device, exchange: HttpExchange): Answer {
        val boundary = exchange.requestHeaders.getFirst("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary")
            ?: return refusal(400, "MULTIPART_REQUIRED", "The upload must be multipart form data.")
        val fields = mutableMapOf<String, String>()
        var filename: String? = null
        var mimeType: String? = null
        var bytes: ByteArray? = null
        MultipartReader(exchange.requestBody.source().buffer(), boundary).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                part.use {
                    val disposition = it.headers["Content-Disposition"].orEmpty()
                    val name = Regex("""\bname="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    val file = Regex("""\bfilename="([^"]*)"""").find(disposition)?.groupValues?.get(1)
                    if (name == "recording" && file != null) {
                        filename = file
                        mimeType = it.headers["Content-Type"]
                        bytes = it.body.readByteArray()
                    } else if (name != null) {
                        fields[name] = it.body.readUtf8()
                    }
                }
            }
        }
        synchronized(this) {
            nextRecordingFailure?.let { status ->
                val retryAfter = nextRecordingRetryAfter
                nextRecordingFailure = null
                nextRecordingRetryAfter = null
                return forcedFailure(status, retryAfter)
            }
            val sourceId = fields["source_call_log_id"]?.toLongOrNull()
            val startedAt = fields["started_at_ms"]?.toLongOrNull()
            val data = bytes
            if (sourceId == null || startedAt == null || data == null || data.isEmpty()) {
                return refusal(422, "RECORDING_INVALID", "The recording upload is incomplete.")
            }
            if (data.size > MAX_RECORDING_BYTES) return refusal(413, "RECORDING_TOO_LARGE", "The recording file is too large.")
            val call = findCall(device, sourceId, startedAt)
                ?: return refusal(404, "CALL_NOT_FOUND", "The matching synchronized call was not found.")
            val existing = recordingList.firstOrNull { it.callPublicId == call.publicId }
            if (existing != null) {
                if (existing.sha256 != sha256(data)) {
                    // No "code" here: the client reads a bare 409 as this conflict, not as storage trouble.
                    return Answer(409, JSONObject().put("message", "A different recording is already attached to this call.").bytes())
                }
                return recordingAnswer(200, "duplicate", existing)
            }
            val recording = Recording("rec_" + randomId(), call.publicId, filename.orEmpty(), mimeType, data)
            recordingList += recording
            return recordingAnswer(201, "inserted", recording)
        }
    }

    private fun forcedFailure(status: Int, retryAfterSeconds: Long?): Answer {
        val body = when (status) {
            429 -> JSONObject().put("code", "RATE_LIMITED").put("message", "Too many recording uploads. Please wait and try again.")
            409, 507 -> JSONObject().put("code", "RECORDING_STORAGE_FAILED")
                .put("message", "Recording storage is not accepting files.")
                .put("storage", JSONObject().put("status", "unavailable"))
            else -> JSONObject().put("code", "SERVER_ERROR").put("message", "The server could not take the recording.")
        }
        val headers = retryAfterSeconds?.let { mapOf("Retry-After" to it.toString()) } ?: emptyMap()
        return Answer(status, body.bytes(), headers = headers)
    }

    private fun recordingAnswer(status: Int, result: String, recording: Recording) = Answer(
        status,
        JSONObject().put("ok", true).put("status", result)
            .put("recording_public_id", recording.publicId)
            .put("call_public_id", recording.callPublicId).bytes(),
    )

    @Synchronized
    private fun updateManifest(): Answer {
        val published = update ?: return refusal(404, "NO_UPDATE", "No update is published.")
        return Answer(
            200,
            JSONObject()
                .put("versionCode", published.versionCode)
                .put("versionName", published.versionName)
                .put("apkUrl", "https://app-updates.example${published.apkPath}")
                .apply { published.notes?.let { put("notes", it) } }
                .bytes()
        )
    }

    @Synchronized
    private fun apk(path: String): Answer {
        val published = update?.takeIf { it.apkPath == path }
            ?: return refusal(404, "NOT_FOUND", "No such file.")
        return Answer(200, published.apk, contentType = "application/vnd.android.package-archive")
    }

    private fun findCall(device: Device, sourceId: Long, startedAt: Long): ReceivedCall? =
        callList.firstOrNull {
            it.devicePublicId == device.publicId && it.sourceCallLogId == sourceId && it.startedAtMillis == startedAt
        }

    private fun employeeJson(employee: Employee) = JSONObject().put("name", employee.name).put("code", employee.code)

    private fun ok(body: JSONObject) = Answer(200, body.put("ok", true).bytes())

    private fun refusal(status: Int, code: String, message: String) =
        Answer(status, JSONObject().put("code", code).put("message", message).bytes())

    private fun JSONObject.bytes() = toString().toByteArray(Charsets.UTF_8)

    private fun randomId() = base64Url(9).lowercase().filter { it.isLetterOrDigit() }.padEnd(12, '0')

    private fun base64Url(byteCount: Int): String =
        Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(byteCount).also(random::nextBytes))

    companion object {
        private const val PASSWORD = "stubtls"
        private const val MAX_RECORDING_BYTES = 100L * 1024L * 1024L
        private val DIRECTIONS = setOf("incoming", "outgoing", "missed")

        /**
         * Starts the server on port 443 with the certificate from make-tls.sh
         * (system property stub.tls.keystore, else target/stub-tls/server.p12).
         */
        /** The server last started; a new start closes it, so a test that failed before its @After cannot hold the port. */
        private var running: StubServer? = null

        fun start(): StubServer {
            running?.close()
            val keyStore = KeyStore.getInstance("PKCS12")
            File(System.getProperty("stub.tls.keystore", "target/stub-tls/server.p12")).inputStream().use {
                keyStore.load(it, PASSWORD.toCharArray())
            }
            val keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
                .apply { init(keyStore, PASSWORD.toCharArray()) }.keyManagers
            // The first provider's TLS: under Robolectric that is Conscrypt, as for the app's
            // OkHttp (the JDK's own TLS fails there on Conscrypt's EC parameters).
            val sslContext = SSLContext.getInstance("TLS").apply { init(keyManagers, null, null) }
            val stub = StubServer()
            stub.executor = Executors.newCachedThreadPool()
            // Listens where the hosts file sends the app's host names (127.0.0.1 as make-tls.sh writes it).
            val address = InetAddress.getByName("calltracking.example")
            stub.server = HttpsServer.create(InetSocketAddress(address, 443), 0).apply {
                httpsConfigurator = HttpsConfigurator(sslContext)
                executor = stub.executor
                createContext("/") { stub.handle(it) }
                start()
            }
            running = stub
            return stub
        }

        /** Digits only, the last 10, so country prefixes and punctuation do not matter; null without digits. */
        private fun comparable(number: String): String? =
            number.filter(Char::isDigit).takeIf { it.isNotEmpty() }?.takeLast(10)

        private fun sha256(bytes: ByteArray): String =
            MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }
    }
}
