package app.pelnotix.player.share

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import app.pelnotix.player.Library
import app.pelnotix.player.MediaEntry
import app.pelnotix.player.Sentences
import java.io.File

/** 安卓版下载地址。 */
const val DOWNLOAD_URL = "https://apk-site.example"

/** 生成发给好友的邀请文案（含下载地址与邀请码）。 */
fun inviteMessage(code: String, server: String): String =
    "我在用 TinyPlayer 听英语课程，邀请你一起用。\n" +
        "下载安装（安卓）：$DOWNLOAD_URL\n" +
        "装好后打开「课程库」，输入邀请码：$code\n" +
        "（仅限家人朋友私下使用，请勿转发）"

/** 从一段文字里解析邀请码：找"邀请码："后的 8 位码，找不到则 null。 */
fun codeFromText(text: CharSequence?): String? =
    Regex("""邀请码[:：]\s*([2-9A-HJKMNP-Z]{8})""").find(text ?: "")?.groupValues?.get(1)

/** 课程共享：登录、列表、下载、上传。 */
class ShareState(private val context: Context, private val library: Library) {
    private val prefs = context.getSharedPreferences("share", Context.MODE_PRIVATE)
    /**
     * Both lambdas are read on every request, so a new server override or token applies without
     * rebuilding the client.
     */
    private val api = ShareApi({ baseUrl }, { prefs.getString("token", null) })

    var me by mutableStateOf<MeInfo?>(null); private set
    var courses by mutableStateOf<List<RemoteCourse>>(emptyList()); private set
    var invitees by mutableStateOf<List<Invitee>>(emptyList()); internal set
    var loading by mutableStateOf(false); private set
    var error by mutableStateOf<String?>(null)
    var loggedIn by mutableStateOf(prefs.getString("token", null) != null); private set

    /** 正在下载的课程 id → 进度 0~1 */
    val downloads = mutableStateMapOf<String, Float>()
    /** 正在上传的本地课程 uri → 总体进度 */
    val uploads = mutableStateMapOf<String, Float>()
    private val sizeCache = HashMap<String, Long>()

    /** 当前生效的 API 地址：覆盖地址优先，留空用内置默认 */
    val baseUrl: String
        get() = prefs.getString("server", null)?.takeIf { it.isNotBlank() } ?: "https://share.example"

    /** 覆盖 API 地址；传空串恢复内置默认 */
    fun overrideServer(url: String) = prefs.edit().putString("server", url).apply()

    /**
     * Errors never propagate: callers see them only through error, and an unauthorized reply also
     * logs out.
     */
    private suspend fun run(block: suspend () -> Unit) {
        loading = true
        try { error = null; block() }
        catch (e: ShareException) { if (e.unauthorized) logout(); error = e.message }
        catch (e: Exception) { error = e.message ?: e.toString() }
        finally { loading = false }
    }

    suspend fun login(code: String) = run {
        val (token, _) = api.login(code)
        prefs.edit().putString("token", token).apply()
        loggedIn = true
        reload()
    }

    fun logout() {
        prefs.edit().remove("token").apply()
        loggedIn = false; me = null; courses = emptyList()
    }

    suspend fun refresh() { if (loggedIn) run { reload() } }

    private suspend fun reload() {
        me = api.me()
        courses = api.courses()
    }

    private fun folder(course: RemoteCourse): File {
        // Slashes, backslashes and colons become underscores, e.g. "a/b:c" gives "a_b_c"; "." and
        // ".." become "_" and "__" so the folder never resolves to media or its parent.
        val safe = course.title.replace(Regex("[/\\\\:]"), "_").ifBlank { course.id.replace('/', '_') }
            .let { if (it == "." || it == "..") it.replace('.', '_') else it }
        return File(context.filesDir, "media/$safe")
    }

    /** 课程目录下的文件；名字必须落在目录之内 */
    private fun fileIn(folder: File, name: String): File {
        val file = File(folder, name)
        // The trailing separator stops a sibling such as "media/abc2" passing for "media/abc", and
        // rejects the folder itself.
        require(file.canonicalPath.startsWith(folder.canonicalPath + File.separator)) { "Invalid file name: $name" }
        return file
    }

    /** 课程文件大小全部一致即视为已下载；否则看本地库里是否已有同名且大小一致的媒体文件 */
    fun isDownloaded(course: RemoteCourse): Boolean {
        val folder = folder(course)
        val files = course.files
        // A missing file reads as length 0, and an empty file list counts as downloaded.
        if (files.all { File(folder, it.name).length() == it.size }) return true
        // 文件不齐：以课程里第一个音视频文件为准去本地库比对
        val anchor = course.files.firstOrNull { isMedia(it.name) } ?: return false
        // Sizes are cached per uri for the life of this object.
        return library.entries.any { it.name == anchor.name && sizeCache.getOrPut(it.uri) { sizeOf(Uri.parse(it.uri)) } == anchor.size }
    }
    private fun isMedia(name: String) = name.substringAfterLast('.', "").lowercase() in setOf("mp3", "m4a", "aac", "wav", "mp4", "m4v", "mov")

    suspend fun download(course: RemoteCourse) {
        // The map entry doubles as a lock against starting the same course twice.
        if (course.id in downloads || isDownloaded(course)) return
        downloads[course.id] = 0f
        try {
            run {
                val links = api.downloadLinks(course.id)
                val folder = folder(course).apply { mkdirs() }
                // Floor of 1 avoids dividing by zero. Example: total 1000, done 400, n 100 gives
                // 0.5.
                val total = course.totalBytes.coerceAtLeast(1)
                var done = 0L
                // 按大小从小到大下载
                links.sortedBy { it.size }.forEach { f ->
                    ShareApi.download(f.url, fileIn(folder, f.name)) { n -> downloads[course.id] = (done + n) / total.toFloat() }
                    done += f.size
                }
                // Reached only when every file downloaded; any failure skips registration.
                library.registerDownloaded(folder, links.map { fileIn(folder, it.name) })
            }
        } finally { downloads.remove(course.id) }
    }

    /** 上传本地课程（媒体、字幕、句子文件）并提交，完成后刷新列表 */
    suspend fun upload(entry: MediaEntry, title: String) {
        if (entry.uri in uploads) return
        uploads[entry.uri] = 0f
        try {
            run {
                val uris = listOf(Uri.parse(entry.uri)) + entry.subtitles.map { Uri.parse(it.uri) } +
                        listOfNotNull(entry.sentences?.let { Uri.parse(it.uri) })
                val names = listOf(entry.name) + entry.subtitles.map { it.name } + listOfNotNull(entry.sentences?.name)
                val sizes = uris.map { sizeOf(it) }
                // Targets are matched by position, so uris, names and sizes keep one order: media,
                // subtitles, sentences.
                val (courseId, targets) = api.startUpload(title, names.zip(sizes) { n, s -> RemoteFile(n, s) })
                val total = sizes.sum().coerceAtLeast(1)
                var done = 0L
                uris.forEachIndexed { i, uri ->
                    ShareApi.upload(targets[i].url, sizes[i], { open(uri) }) { n -> uploads[entry.uri] = (done + n) / total.toFloat() }
                    done += sizes[i]
                }
                // 句子段数随提交一起上报；解析失败记为空
                val sentenceCount = entry.sentences?.let { runCatching { Sentences.parse(File(Uri.parse(it.uri).path!!).readText()).size }.getOrNull() }
                // A duration of zero or less is sent as null.
                api.commit(courseId, sentenceCount, entry.durationMs.takeIf { it > 0 })
                reload()
            }
        } finally { uploads.remove(entry.uri) }
    }

    // 邀请码
    suspend fun loadInvites() = run { invitees = api.invites() }
    /**
     * Returns null when the call fails, since run swallows the exception.
     */
    suspend fun invite(name: String): NewInvite? {
        var created: NewInvite? = null
        run {
            created = api.invite(name)
            invitees = api.invites()
        }
        return created
    }
    suspend fun resetInvite(id: String): NewInvite? {
        var created: NewInvite? = null
        run { created = api.resetInvite(id) }
        return created
    }

    suspend fun delete(course: RemoteCourse) = run { api.delete(course.id); reload() }

    private fun open(uri: Uri) = if (uri.scheme == "file") File(uri.path!!).inputStream()
        else context.contentResolver.openInputStream(uri)!!

    /**
     * Falls back to the descriptor length, then 0 if neither source answers.
     */
    private fun sizeOf(uri: Uri): Long {
        if (uri.scheme == "file") return File(uri.path!!).length()
        context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getLong(0)
        }
        // 查不到大小时退而用文件描述符长度
        return context.contentResolver.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: 0L
    }
}
