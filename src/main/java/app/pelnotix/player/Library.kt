package app.pelnotix.player

import android.content.Context
import android.content.Intent
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.MimeTypeMap
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.snapshots.SnapshotStateList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File

/**
 * The user's media list, kept as LibraryCodec JSON in SharedPreferences.
 * Blocking I/O runs on Dispatchers.IO; entries is changed and saved on the caller's thread.
 */
class Library(private val context: Context) {
    private val prefs = context.getSharedPreferences("library", Context.MODE_PRIVATE)
    private val resolver get() = context.contentResolver

    val entries: SnapshotStateList<MediaEntry> = mutableStateListOf()

    /** Replaces the list content with the stored library. */
    suspend fun load() {
        val stored = withContext(Dispatchers.IO) { LibraryCodec.decode(prefs.getString("entries", "")!!) }
        entries.clear()
        entries.addAll(stored)
    }

    /**
     * Adds the media among [uris] and returns the new entries. Subtitle and sentences files go to
     * the entry with the same pairing key, else to the entry of [currentMediaId], else nowhere.
     */
    suspend fun add(uris: List<Uri>, persistable: Boolean, currentMediaId: String?): List<MediaEntry> {
        val added = mutableListOf<MediaEntry>()
        val sideFiles = mutableListOf<Pair<Uri, String>>()
        for (uri in uris) {
            if (entries.any { it.uri == uri.toString() }) continue
            val name = withContext(Dispatchers.IO) { displayName(uri) }
            if (isSideFile(name)) {
                sideFiles += uri to name
                continue
            }
            val entry = withContext(Dispatchers.IO) {
                // Without a lasting grant the file is copied in, since the uri may stop working.
                val stored = if (persistable) uri.also { takeRead(it) } else Uri.fromFile(copyIn(uri, name))
                MediaEntry(stored.toString(), name, mimeOf(uri, name), durationOf(stored), copied = !persistable)
            }
            entries += entry
            added += entry
        }
        // Media first, so a subtitle can pair with an entry added in the same batch.
        for ((uri, name) in sideFiles) {
            val key = Subtitles.pairingKey(name)
            val target = entries.firstOrNull { Subtitles.pairingKey(it.name) == key }
                ?: entries.firstOrNull { it.uri == currentMediaId }
                ?: continue
            attach(target.uri, uri, name)
        }
        save()
        return added
    }

    /** Attaches picked .srt/.vtt files as subtitles and a .json as sentences of [target]. */
    suspend fun addSubtitles(uris: List<Uri>, target: MediaEntry) {
        for (uri in uris) {
            val name = withContext(Dispatchers.IO) { displayName(uri) }
            if (isSideFile(name)) attach(target.uri, uri, name)
        }
        save()
    }

    suspend fun remove(entry: MediaEntry) {
        entries.removeAll { it.uri == entry.uri }
        save()
        if (entry.copied) withContext(Dispatchers.IO) { File(Uri.parse(entry.uri).path!!).delete() }
    }

    fun removeSubtitle(entry: MediaEntry, sub: SubtitleFile) {
        val i = entries.indexOfFirst { it.uri == entry.uri }
        if (i < 0) return
        val current = entries[i]
        entries[i] = if (current.sentences == sub) current.copy(sentences = null)
            else current.copy(subtitles = current.subtitles - sub)
        save()
    }

    /**
     * Registers a downloaded course: each media file becomes a copied entry (replacing one of the
     * same uri in place), and the course's subtitle and sentences files pair with its media.
     */
    suspend fun registerDownloaded(folder: File, files: List<File>) {
        val (sideFiles, mediaFiles) = files.partition { isSideFile(it.name) }
        val course = mediaFiles.map { file ->
            val uri = Uri.fromFile(file)
            val entry = withContext(Dispatchers.IO) {
                MediaEntry(uri.toString(), file.name, mimeOf(uri, file.name), durationOf(uri), copied = true)
            }
            val i = entries.indexOfFirst { it.uri == entry.uri }
            if (i >= 0) entries[i] = entry else entries += entry
            entry
        }
        for (file in sideFiles) {
            val key = Subtitles.pairingKey(file.name)
            course.firstOrNull { Subtitles.pairingKey(it.name) == key }
                ?.let { attach(it.uri, Uri.fromFile(file), file.name) }
        }
        save()
    }

    /**
     * Attaches a .json as sentences or a .srt/.vtt as a subtitle to the entry of [targetUri].
     * Sentences are read by path, so a non-file sentences uri is copied in first.
     */
    private suspend fun attach(targetUri: String, uri: Uri, name: String) {
        val sentences = isSentencesName(name)
        val file = if (sentences && uri.scheme != "file") {
            SubtitleFile(withContext(Dispatchers.IO) { Uri.fromFile(copyIn(uri, name)) }.toString(), name)
        } else {
            if (!sentences && uri.scheme == "content") takeRead(uri)
            SubtitleFile(uri.toString(), name)
        }
        // Looked up after the copy, since entries may have changed meanwhile.
        val i = entries.indexOfFirst { it.uri == targetUri }
        if (i < 0) return
        val entry = entries[i]
        if (sentences) entries[i] = entry.copy(sentences = file)
        else if (entry.subtitles.none { it.uri == file.uri }) entries[i] = entry.copy(subtitles = entry.subtitles + file)
    }

    private fun save() {
        prefs.edit().putString("entries", LibraryCodec.encode(entries)).apply()
    }

    /** Copies [uri] into files/media; a taken name gets a counter prefix, e.g. "1_a.mp3". */
    private fun copyIn(uri: Uri, name: String): File {
        val dir = File(context.filesDir, "media").apply { mkdirs() }
        var file = File(dir, name)
        var n = 1
        while (file.exists()) file = File(dir, "${n++}_$name")
        val input = if (uri.scheme == "file") File(uri.path!!).inputStream() else resolver.openInputStream(uri)!!
        input.use { src -> file.outputStream().use { src.copyTo(it) } }
        return file
    }

    private fun takeRead(uri: Uri) {
        // A file:// uri or a provider that grants no persistable permission throws; that's fine.
        runCatching { resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
    }

    private fun displayName(uri: Uri): String {
        if (uri.scheme == "file") return File(uri.path!!).name
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use {
            if (it.moveToFirst() && !it.isNull(0)) return it.getString(0)
        }
        return uri.lastPathSegment.orEmpty()
    }

    private fun mimeOf(uri: Uri, name: String): String {
        val ext = name.substringAfterLast('.', "").lowercase()
        // MimeTypeMap may know nothing (e.g. under Robolectric), hence the short list last.
        return resolver.getType(uri)
            ?: MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            ?: when (ext) {
                "mp3", "m4a", "aac", "wav", "ogg", "flac", "opus" -> "audio/*"
                "mp4", "m4v", "mov", "mkv", "webm" -> "video/*"
                else -> "application/octet-stream"
            }
    }

    /** Duration in ms as the platform reports it, 0 when it can't. */
    private fun durationOf(uri: Uri): Long = runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, uri)
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)?.toLong()
        } finally {
            retriever.release()
        }
    }.getOrNull() ?: 0L

    private fun isSentencesName(name: String) = name.endsWith(".json", ignoreCase = true)

    private fun isSideFile(name: String) = Subtitles.isSubtitleName(name) || isSentencesName(name)
}
