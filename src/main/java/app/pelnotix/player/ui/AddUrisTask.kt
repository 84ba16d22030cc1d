package app.pelnotix.player.ui

import android.net.Uri
import app.pelnotix.player.Library
import app.pelnotix.player.PlayerConnection

/**
 * Adds [uris] to the library, passing along the media id the player is currently on.
 */
class AddUrisTask(
    private val library: Library,
    private val uris: List<Uri>,
    private val player: PlayerConnection,
) {
    /**
     * Suspends as long as library.add does, so it must run inside a coroutine.
     */
    suspend fun run() {
        library.add(uris, true, player.currentMediaId)
    }
}
