package app.pelnotix.player.ui

import android.net.Uri
import app.pelnotix.player.Sentence
import app.pelnotix.player.Sentences
import app.pelnotix.player.SubtitleFile
import java.io.File

class SentenceLoader(private val sentencesFile: SubtitleFile?) {
    /**
     * Parses the sentences file; yields an empty list when there is no file
     * or it can't be read or parsed.
     */
    fun load(): List<Sentence> {
        // A null file, or a uri with no path, returns an empty list before any file is touched.
        val path = sentencesFile?.let { Uri.parse(it.uri).path }
            ?: return emptyList()
        // Every exception collapses to an empty list, so callers can't tell a failure from an
        // empty file.
        return runCatching { Sentences.parse(File(path).readText()) }.getOrDefault(emptyList())
    }
}
