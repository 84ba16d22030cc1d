// A stand-in for the course-sharing server that ShareApi talks to, for runs and tests on this machine.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.addJsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.intOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import java.net.InetSocketAddress
import java.security.SecureRandom
import java.util.concurrent.Executors

class ShareServer(port: Int = 0, firstCode: String, private val quotaBytes: Long = 200L * 1024 * 1024) {

    private class User(val id: String, val name: String, val canUpload: Boolean, val invitedBy: String?)
    private class Slot(val name: String, val size: Long) { var data: ByteArray? = null }
    private class Course(val id: String, val title: String, val owner: User, val files: List<Slot>) {
        var committed = false
        var sentences: Int? = null
        var durationMs: Long? = null
    }
    /** What a signed link may do: GET (download) or PUT (upload) one file. */
    private class Link(val courseId: String, val index: Int, val method: String)
    private class Fail(val status: Int, message: String) : Exception(message)

    private val lock = Any()
    private val users = LinkedHashMap<String, User>()      // id -> user
    private val codes = HashMap<String, String>()          // invite code -> user id
    private val tokens = HashMap<String, String>()         // bearer token -> user id
    private val courses = LinkedHashMap<String, Course>()  // id -> course, committed or pending
    private val links = HashMap<String, Link>()            // sig -> link
    private var userCount = 1
    private var courseCount = 0
    private val random = SecureRandom()
    private val executor = Executors.newCachedThreadPool()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The port actually bound. */
    val port: Int get() = server.address.port
    val baseUrl: String get() = "http://127.0.0.1:$port"

    init {
        users["u1"] = User("u1", "owner", canUpload = true, invitedBy = null)
        codes[firstCode] = "u1"
        server.executor = executor
        server.createContext("/") { handle(it) }
    }

    fun start() = server.start()

    fun stop() {
        server.stop(0)
        executor.shutdown()
    }

    private fun handle(ex: HttpExchange) {
        try {
            val path = ex.requestURI.path.trim('/').split('/')
            if (path.size == 3 && path[0] == "files") return file(ex, path[1], path[2].toInt())
            val text = ex.requestBody.readBytes().decodeToString()
            val body = if (text.isBlank()) JsonObject(emptyMap()) else Json.parseToJsonElement(text).jsonObject
            val reply = synchronized(lock) { route(ex, path, body) }
            send(ex, 200, reply)
        } catch (e: Fail) {
            send(ex, e.status, buildJsonObject { put("error", e.message) })
        } catch (e: Exception) {
            send(ex, 400, buildJsonObject { put("error", "请求无效") })
        } finally {
            ex.close()
        }
    }

    /** One small router: method plus path, with the second segment as the id. */
    private fun route(ex: HttpExchange, path: List<String>, body: JsonObject): JsonObject {
        val key = ex.requestMethod + " /" + path.mapIndexed { i, s -> if (i == 1) "{id}" else s }.joinToString("/")
        val id = path.getOrNull(1) ?: ""
        if (key == "POST /login") {
            val user = codes[body.getValue("code").jsonPrimitive.content]?.let(users::get)
                ?: throw Fail(401, "邀请码无效")
            val token = randomToken()
            tokens[token] = user.id
            return buildJsonObject { put("token", token); put("user", userJson(user)) }
        }
        val me = ex.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
            ?.let(tokens::get)?.let(users::get) ?: throw Fail(401, "请先登录")
        return when (key) {
            "GET /me" -> buildJsonObject {
                put("user", userJson(me))
                put("usedBytes", usedBytes(me))
                put("quotaBytes", quotaBytes)
            }
            "GET /courses" -> buildJsonObject {
                putJsonArray("courses") { courses.values.filter { it.committed }.forEach { add(courseJson(it)) } }
            }
            "POST /courses/{id}/download" -> {
                val course = courses[id]?.takeIf { it.committed } ?: throw Fail(404, "课程不存在")
                buildJsonObject { putJsonArray("files") { signed(ex, course, "GET").forEach { add(it) } } }
            }
            "DELETE /courses/{id}" -> {
                val course = courses[id] ?: throw Fail(404, "课程不存在")
                if (course.owner !== me) throw Fail(403, "只能删除自己的课程")
                courses.remove(id)
                links.values.removeAll { it.courseId == id }
                ok()
            }
            "POST /uploads" -> {
                if (!me.canUpload) throw Fail(403, "没有上传权限")
                val files = body.getValue("files").jsonArray.map {
                    val o = it.jsonObject
                    Slot(o.getValue("name").jsonPrimitive.content, o.getValue("size").jsonPrimitive.long)
                }
                if (usedBytes(me) + files.sumOf { it.size } > quotaBytes) throw Fail(413, "超出空间配额")
                val course = Course("c${++courseCount}", body.getValue("title").jsonPrimitive.content, me, files)
                courses[course.id] = course
                buildJsonObject {
                    put("courseId", course.id)
                    putJsonArray("uploads") { signed(ex, course, "PUT").forEach { add(it) } }
                }
            }
            "POST /uploads/{id}/commit" -> {
                val course = courses[id]?.takeIf { !it.committed } ?: throw Fail(404, "上传不存在")
                if (course.owner !== me) throw Fail(403, "不是你的上传")
                if (course.files.any { it.data == null }) throw Fail(400, "文件还没传完")
                course.sentences = body["sentences"]?.jsonPrimitive?.intOrNull
                course.durationMs = body["durationMs"]?.jsonPrimitive?.longOrNull
                course.committed = true
                ok()
            }
            "POST /invites" -> invite(User("u${++userCount}", body.getValue("name").jsonPrimitive.content,
                canUpload = false, invitedBy = me.id))
            "GET /invites" -> buildJsonObject {
                putJsonArray("invites") {
                    users.values.filter { it.invitedBy == me.id }.forEach { u ->
                        addJsonObject { put("id", u.id); put("name", u.name); put("revoked", false) }
                    }
                }
            }
            "POST /invites/{id}/reset" -> {
                val user = users[id]?.takeIf { it.invitedBy == me.id } ?: throw Fail(404, "邀请不存在")
                // The old code stops working.
                codes.values.removeAll { it == user.id }
                invite(user)
            }
            else -> throw Fail(404, "接口不存在")
        }
    }

    /** Signed GET or PUT: the bytes move outside the lock so transfers don't block the API. */
    private fun file(ex: HttpExchange, courseId: String, index: Int) {
        val sig = ex.requestURI.rawQuery?.split('&')?.firstOrNull { it.startsWith("sig=") }?.substringAfter('=')
        val slot = synchronized(lock) {
            val link = sig?.let(links::get)
            if (link == null || link.courseId != courseId || link.index != index || link.method != ex.requestMethod) {
                throw Fail(403, "链接无效")
            }
            courses[courseId]?.files?.get(index) ?: throw Fail(404, "课程不存在")
        }
        if (ex.requestMethod == "GET") {
            val data = synchronized(lock) { slot.data } ?: throw Fail(404, "文件不存在")
            ex.responseHeaders.add("Content-Type", "application/octet-stream")
            ex.sendResponseHeaders(200, if (data.isEmpty()) -1 else data.size.toLong())
            ex.responseBody.write(data)
            return
        }
        // One byte past the declared size is enough to tell a longer body.
        val data = ex.requestBody.readNBytes(slot.size.toInt() + 1)
        if (data.size.toLong() != slot.size) throw Fail(400, "文件大小不符")
        synchronized(lock) { slot.data = data }
        send(ex, 200, ok())
    }

    private fun invite(user: User): JsonObject {
        users[user.id] = user
        var code: String
        do {
            code = (1..8).map { CODE_ALPHABET[random.nextInt(CODE_ALPHABET.length)] }.joinToString("")
        } while (code in codes)
        codes[code] = user.id
        return buildJsonObject { put("user", userJson(user)); put("code", code) }
    }

    /** One signed link per file; the host comes from the request so links work through any address. */
    private fun signed(ex: HttpExchange, course: Course, method: String) = course.files.mapIndexed { i, f ->
        val sig = randomToken()
        links[sig] = Link(course.id, i, method)
        val host = ex.requestHeaders.getFirst("Host")?.let { "http://$it" } ?: baseUrl
        buildJsonObject {
            put("name", f.name)
            put("size", f.size)
            put("url", "$host/files/${course.id}/$i?sig=$sig")
        }
    }

    private fun usedBytes(user: User) =
        courses.values.filter { it.committed && it.owner === user }.sumOf { c -> c.files.sumOf { it.size } }

    private fun userJson(user: User) = buildJsonObject {
        put("id", user.id)
        put("name", user.name)
        put("displayName", user.name)
        put("canUpload", user.canUpload)
    }

    private fun courseJson(course: Course) = buildJsonObject {
        put("id", course.id)
        put("title", course.title)
        put("owner", course.owner.name)
        put("ownerId", course.owner.id)
        course.sentences?.let { put("sentences", it) }
        course.durationMs?.let { put("durationMs", it) }
        putJsonArray("files") {
            course.files.forEach { f -> addJsonObject { put("name", f.name); put("size", f.size) } }
        }
        put("totalBytes", course.files.sumOf { it.size })
    }

    private fun ok() = buildJsonObject { put("ok", true) }

    private fun randomToken() = ByteArray(16).also(random::nextBytes).joinToString("") { "%02x".format(it) }

    private fun send(ex: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        ex.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    companion object {
        /** Invite code letters: no 0, 1, I, L, O (codeFromText's [2-9A-HJKMNP-Z]). */
        private const val CODE_ALPHABET = "23456789ABCDEFGHJKMNPQRSTUVWXYZ"
    }
}

/** Args: port and the first user's invite code, e.g. `8080 ABCD2345`. */
fun main(args: Array<String>) {
    val server = ShareServer(args[0].toInt(), args[1])
    server.start()
    println(server.baseUrl)
}
