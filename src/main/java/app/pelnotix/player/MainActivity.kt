/*
 * Hosts the Compose App and hands it the app-wide Library, a PlayerConnection backed by a
 * PositionStore, and a ShareState. The launch intent is handled only after library.load() finishes
 * inside a coroutine, and later intents arrive through onNewIntent. The player connection is
 * opened in onStart and closed in onStop. Viewed or shared media URIs are added to the library,
 * and the first added entry starts playing once the connection is ready.
 */
package app.pelnotix.player

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.core.content.IntentCompat
import androidx.lifecycle.lifecycleScope
import app.pelnotix.player.share.ShareState
import app.pelnotix.player.ui.App
import app.pelnotix.player.ui.TinyPlayerTheme
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    private lateinit var library: Library
    private lateinit var connection: PlayerConnection
    private lateinit var share: ShareState

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        val app = application as PlayerApp
        library = app.library
        connection = PlayerConnection(this, PositionStore(this))
        share = ShareState(this, library)
        // Read once at creation, so intents delivered later through onNewIntent never change it.
        val openHub = intent.getBooleanExtra("openHub", false)
        lifecycleScope.launch {
            // Loading must finish first so that the name and URI lookups below see the stored
            // entries.
            library.load()
            handleIntent(intent)
            debugShare(intent)
        }
        setContent {
            TinyPlayerTheme {
                App(library = library, connection = connection, share = share, openHub = openHub)
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        lifecycleScope.launch { handleIntent(intent) }
    }

    override fun onStart() {
        super.onStart()
        connection.connect()
    }

    override fun onStop() {
        connection.disconnect()
        super.onStop()
    }

    /**
     * Hook for driving the share feature through intent extras in debuggable builds:
     * `--es inviteCode X --es uploadEntry Y --es downloadTitle Z --es shareServer URL`.
     */
    private suspend fun debugShare(intent: Intent) {
        // Returns at once unless the app is debuggable, so these extras have no effect otherwise.
        if ((applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) == 0) return
        intent.getStringExtra("shareServer")?.let { share.overrideServer(it) }
        // An invite code is ignored when a session already exists.
        intent.getStringExtra("inviteCode")?.let { if (!share.loggedIn) share.login(it) }
        intent.getStringExtra("uploadEntry")?.let { name ->
            library.entries.firstOrNull { it.name == name }?.let { entry ->
                share.upload(entry, entry.title)
                Log.i("Share", "upload $name: ${share.error ?: "ok"}")
            }
        }
        intent.getStringExtra("downloadTitle")?.let { title ->
            share.refresh()
            // Matching is by exact title against the list fetched by the refresh just above.
            share.courses.firstOrNull { it.title == title }?.let { course ->
                share.download(course)
                Log.i("Share", "download $title: ${share.error ?: "ok"}")
            }
        }
    }

    private suspend fun handleIntent(intent: Intent?) {
        intent ?: return
        val uris: List<Uri> = when (intent.action) {
            Intent.ACTION_VIEW -> intent.data?.let { listOf(it) }.orEmpty()
            Intent.ACTION_SEND -> IntentCompat.getParcelableExtra(intent, Intent.EXTRA_STREAM, Uri::class.java)
                ?.let { listOf(it) }.orEmpty()
            Intent.ACTION_SEND_MULTIPLE ->
                IntentCompat.getParcelableArrayListExtra(intent, Intent.EXTRA_STREAM, Uri::class.java).orEmpty()
            else -> emptyList()
        }
        if (uris.isEmpty()) return
        // Clearing the action makes any later call on this same Intent object fall into the else
        // branch and add nothing.
        intent.action = null  // consume the action
        val persistable = intent.flags and Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION != 0
        val added = library.add(uris, persistable, currentMediaId = connection.currentMediaId)
        // Only the first added entry is played, and an empty result plays nothing.
        added.firstOrNull()?.let { entry ->
            connection.whenReady {
                // The index is looked up again when the connection becomes ready, and -1 skips
                // playback. For example, with entries [a, b, c] and c added, idx is 2, so a
                // snapshot of all three is queued starting at c.
                val idx = library.entries.indexOfFirst { it.uri == entry.uri }
                if (idx >= 0) connection.play(library.entries.toList(), idx)
            }
        }
    }
}
