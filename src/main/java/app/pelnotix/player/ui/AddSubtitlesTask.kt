/*
 * Holds subtitle uris and a target entry, and hands both to the library's addSubtitles when run.
 */
package app.pelnotix.player.ui

import android.net.Uri
import app.pelnotix.player.Library
import app.pelnotix.player.MediaEntry

class AddSubtitlesTask(
    private val library: Library,
    private val uris: List<Uri>,
    private val target: MediaEntry,
) {
    suspend fun run() {
        library.addSubtitles(uris, target)
    }
}
