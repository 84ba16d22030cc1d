/*
 * Wraps a share server's JSON API and the direct transfer of large files. Every JSON request goes
 * through the private call helper. It builds the URL from the base-URL supplier and adds a bearer
 * token when one is present. Any non-200 reply becomes a ShareException carrying the reply's
 * "error" text. Public methods map the parsed objects into model classes, and uploads form a
 * sequence: startUpload yields a course id and signed URLs, upload streams each file to its URL,
 * and commit is posted for that same course id. The companion's download and upload talk to signed
 * URLs directly and share one buffered copy loop that throttles progress callbacks.
 */
package app.pelnotix.player.share

import java.io.File
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

/**
 * 分享服务器的 JSON API。鉴权走 Bearer 令牌，通过 [token] 取；
 * 401 时（/login 除外）抛出的 ShareException 带未授权标记。
 *
 * 大文件通过签名直链直传直下（[download] / [upload]），不经分享服务器。
 */
class ShareApi(
    private val baseUrl: () -> String,
    private val token: () -> String?,
) {
    /**
     * Runs on the IO dispatcher and opens one connection per request, which the finally block
     * always disconnects, even when parsing or the status check throws.
     */
    private suspend fun call(method: String, path: String, body: JsonObject? = null): JsonObject =
        withContext(Dispatchers.IO) {
            val base = baseUrl().trimEnd('/')
            if (base.isEmpty()) throw ShareException("分享服务器还没配置")
            val conn = URL("$base$path").openConnection() as HttpURLConnection
            try {
                conn.apply {
                    requestMethod = method
                    connectTimeout = 15_000
                    readTimeout = 30_000
                    // The token supplier is read on every call, so a new token applies from the
                    // next request; null sends no Authorization header.
                    token()?.let { setRequestProperty("Authorization", "Bearer $it") }
                    if (body != null) {
                        doOutput = true
                        setRequestProperty("Content-Type", "application/json")
                        // The body must be written before responseCode is read, since reading the
                        // code completes the request.
                        outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
                    }
                }
                val code = conn.responseCode
                // Non-2xx replies are read from errorStream, which may be null; the text is then
                // empty.
                val stream = if (code in 200..299) conn.inputStream else conn.errorStream
                val text = stream?.use { it.readBytes().decodeToString() }.orEmpty()
                // An empty, non-JSON or non-object body becomes an empty object, so an error reply
                // still falls back to the status-code message, while a 200 reply with such a body
                // makes the callers' getValue throw NoSuchElementException.
                val json = runCatching { Json.parseToJsonElement(text).jsonObject }
                    .getOrDefault(JsonObject(emptyMap()))
                // Only exactly 200 counts as success; a 201 or 204 throws with the fallback
                // message even though its body was read from inputStream.
                if (code != 200) {
                    val msg = json["error"]?.jsonPrimitive?.content ?: "服务器错误 ($code)"
                    // A 401 from /login marks a rejected code rather than a lost session, so the
                    // unauthorized flag stays false there.
                    throw ShareException(msg, unauthorized = code == 401 && path != "/login")
                }
                json
            } finally {
                conn.disconnect()
            }
        }

    suspend fun login(code: String): Pair<String, ShareUser> {
        val r = call("POST", "/login", JsonObject(mapOf("code" to str(code))))
        return r.getValue("token").jsonPrimitive.content to user(r.getValue("user").jsonObject)
    }

    suspend fun me(): MeInfo {
        val r = call("GET", "/me")
        return MeInfo(
            user = user(r.getValue("user").jsonObject),
            usedBytes = long(r, "usedBytes"),
            quotaBytes = long(r, "quotaBytes"),
        )
    }

    suspend fun courses(): List<RemoteCourse> {
        val r = call("GET", "/courses")
        return r.getValue("courses").jsonArray.map { e ->
            val o = e.jsonObject
            RemoteCourse(
                id = str(o, "id"), title = str(o, "title"),
                owner = str(o, "owner"), ownerId = str(o, "ownerId"),
                sentences = o["sentences"]?.jsonPrimitive?.intOrNull,
                durationMs = o["durationMs"]?.jsonPrimitive?.longOrNull,
                files = o.getValue("files").jsonArray.map {
                    RemoteFile(str(it.jsonObject, "name"), long(it.jsonObject, "size"))
                },
                totalBytes = long(o, "totalBytes"),
            )
        }
    }

    /** 课程文件的限时下载直链。 */
    suspend fun downloadLinks(courseId: String): List<SignedFile> {
        val r = call("POST", "/courses/$courseId/download")
        return r.getValue("files").jsonArray.map { it.signed() }
    }

    /** 申请上传：拿课程 id 和每个文件的限时直传直链。 */
    suspend fun startUpload(title: String, files: List<RemoteFile>): Pair<String, List<SignedFile>> {
        val body = JsonObject(mapOf(
            "title" to str(title),
            "files" to JsonArray(files.map { JsonObject(mapOf("name" to str(it.name), "size" to num(it.size))) }),
        ))
        val r = call("POST", "/uploads", body)
        return str(r, "courseId") to r.getValue("uploads").jsonArray.map { it.signed() }
    }

    suspend fun commit(courseId: String, sentences: Int?, durationMs: Long?) {
        val body = buildMap {
            // Only non-null values are put in the body; with both null the request sends an empty
            // object.
            sentences?.let { put("sentences", num(it.toLong())) }
            durationMs?.let { put("durationMs", num(it)) }
        }
        call("POST", "/uploads/$courseId/commit", JsonObject(body))
    }

    suspend fun delete(courseId: String) { call("DELETE", "/courses/$courseId") }

    suspend fun invite(name: String): NewInvite {
        val r = call("POST", "/invites", JsonObject(mapOf("name" to str(name))))
        return NewInvite(str(r.getValue("user").jsonObject, "name"), str(r, "code"))
    }

    suspend fun invites(): List<Invitee> {
        val r = call("GET", "/invites")
        return r.getValue("invites").jsonArray.map { e ->
            val o = e.jsonObject
            // A revoked field that is absent or not a boolean counts as not revoked.
            Invitee(str(o, "id"), str(o, "name"), o["revoked"]?.jsonPrimitive?.booleanOrNull == true)
        }
    }

    suspend fun resetInvite(id: String): NewInvite {
        val r = call("POST", "/invites/$id/reset")
        return NewInvite(str(r.getValue("user").jsonObject, "name"), str(r, "code"))
    }

    private fun user(obj: JsonObject) = ShareUser(
        id = str(obj, "id"), name = str(obj, "name"),
        displayName = str(obj, "displayName"),
        canUpload = obj["canUpload"]?.jsonPrimitive?.booleanOrNull == true,
    )

    private fun JsonElement.signed() = jsonObject.let {
        SignedFile(str(it, "name"), long(it, "size"), str(it, "url"))
    }

    /**
     * Throws NoSuchElementException when the key is missing; the content of a JSON null is the
     * text "null".
     */
    private fun str(obj: JsonObject, k: String) = obj.getValue(k).jsonPrimitive.content
    /**
     * Returns 0 for a missing key, a JSON null or a non-integer value.
     */
    private fun long(obj: JsonObject, k: String) = obj[k]?.jsonPrimitive?.longOrNull ?: 0
    private fun str(s: String) = JsonPrimitive(s)
    private fun num(n: Long) = JsonPrimitive(n)

    companion object {
        // The copy buffer is 256 KiB, and progress fires after more than twice that many new
        // bytes.
        private const val CHUNK = 256 * 1024

        /** 从 [url] 下载到 [dest]（先写 .part，成功后改名替换）。[progress] 节流回报已收字节。 */
        suspend fun download(url: String, dest: File, progress: (Long) -> Unit) = withContext(Dispatchers.IO) {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 60_000
            }
            try {
                // Any status other than 200 fails before the temporary file is created.
                if (conn.responseCode != 200) throw ShareException("下载失败 (${conn.responseCode})")
                // Bytes go to dest.part first, so an interrupted transfer leaves dest as it was;
                // if the copy throws, the .part file is left behind.
                val tmp = File(dest.parentFile, dest.name + ".part")
                conn.inputStream.use { input ->
                    tmp.outputStream().use { out -> copy(input, out::write, progress) }
                }
                // The old file is removed first because File.renameTo may fail when the target
                // exists, depending on the platform.
                if (dest.exists()) dest.delete()
                if (!tmp.renameTo(dest)) throw ShareException("保存失败: ${dest.name}")
            } finally {
                conn.disconnect()
            }
        }

        /** 把 [size] 字节（从 [open] 打开的流读出）直传到 [url]。[progress] 节流回报已发字节。 */
        suspend fun upload(url: String, size: Long, open: () -> InputStream, progress: (Long) -> Unit) =
            withContext(Dispatchers.IO) {
                val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                    requestMethod = "PUT"
                    doOutput = true
                    // The length is sent up front and the body is streamed, not buffered; if
                    // open() yields a different byte count than size, HttpURLConnection throws an
                    // IOException.
                    setFixedLengthStreamingMode(size)
                    setRequestProperty("Content-Type", "application/octet-stream")
                    // The long read timeout covers the wait for the reply after a large body has
                    // been sent.
                    connectTimeout = 15_000; readTimeout = 600_000
                }
                try {
                    open().use { input ->
                        conn.outputStream.use { out -> copy(input, out::write, progress) }
                    }
                    val code = conn.responseCode
                    if (code != 200) {
                        // The error body is cut to 200 characters to keep the message short.
                        val err = conn.errorStream?.use { it.readBytes().decodeToString().take(200) }.orEmpty()
                        throw ShareException("上传失败 ($code) $err")
                    }
                } finally {
                    conn.disconnect()
                }
            }

        private fun copy(input: InputStream, write: (ByteArray, Int, Int) -> Unit, progress: (Long) -> Unit) {
            val buf = ByteArray(CHUNK)
            var total = 0L; var reported = 0L
            while (true) {
                val n = input.read(buf)
                if (n < 0) break
                write(buf, 0, n)
                total += n
                // With full 256 KiB reads, the first report comes after three chunks: 786432 − 0 >
                // 524288. The next report comes at six chunks, since 1572864 − 786432 also exceeds
                // the threshold. Shorter reads shift these points.
                if (total - reported > CHUNK * 2) { reported = total; progress(total) }
            }
            // A final report always follows, even for zero bytes, so the caller sees the exact
            // total.
            progress(total)
        }
    }
}
