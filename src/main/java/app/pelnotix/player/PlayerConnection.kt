/*
 * Keeps Compose-observable copies of a media controller's playback state and forwards user
 * commands to it. connect builds the controller asynchronously; once it resolves on the main
 * thread, its current values are copied into the state fields, the shared listener is attached to
 * keep them in step, and any block queued through whenReady runs once. The player does not push
 * position and duration, so tick must be called to refresh them; the listener and the seek methods
 * call it. Commands made while controller is null do nothing, and disconnect detaches the listener
 * and releases the future so connect can run again.
 */
package app.pelnotix.player

import android.content.ComponentName
import android.content.Context
import android.net.Uri
import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.session.MediaController
import androidx.media3.session.SessionToken
import com.google.common.util.concurrent.ListenableFuture

/**
 * Bridges the UI to [PlaybackService] through a Media3 [MediaController].
 * Exposes Compose state so the player screen stays fully reactive.
 */
class PlayerConnection(
    private val context: Context,
    private val positions: PositionStore,
) {
    /**
     * Null until the async build succeeds, and null again after disconnect; every command checks
     * it before acting.
     */
    var controller: MediaController? by mutableStateOf(null)
        private set
    var isPlaying by mutableStateOf(false)
        private set
    var currentMediaId by mutableStateOf<String?>(null)
        private set
    var hasMedia by mutableStateOf(false)
        private set
    var speed by mutableStateOf(1f)
        private set
    var repeatMode by mutableStateOf(Player.REPEAT_MODE_OFF)
        private set
    var shuffle by mutableStateOf(false)
        private set
    /**
     * Position and duration change only through tick, never through a listener callback of their
     * own.
     */
    var position by mutableLongStateOf(0L)
        private set
    var duration by mutableLongStateOf(0L)
        private set

    /**
     * Non-null from connect until disconnect, which is what makes a second connect call return
     * early.
     */
    private var future: ListenableFuture<MediaController>? = null
    /**
     * Holds at most one pending block: a later whenReady made before connection replaces an
     * earlier one.
     */
    private var onReady: (() -> Unit)? = null

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(value: Boolean) {
            isPlaying = value
            tick()
        }
        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            currentMediaId = mediaItem?.mediaId
            tick()
        }
        override fun onPlaybackParametersChanged(parameters: PlaybackParameters) {
            speed = parameters.speed
        }
        override fun onRepeatModeChanged(mode: Int) {
            repeatMode = mode
        }
        override fun onShuffleModeEnabledChanged(enabled: Boolean) {
            shuffle = enabled
        }
        override fun onPlaybackStateChanged(playbackState: Int) {
            tick()
        }
        override fun onTimelineChanged(timeline: Timeline, reason: Int) {
            // An empty timeline means no items are loaded, for example after the playlist is
            // cleared.
            hasMedia = !timeline.isEmpty
            tick()
        }
    }

    fun connect() {
        if (future != null) return
        val token = SessionToken(context, ComponentName(context, PlaybackService::class.java))
        val f = MediaController.Builder(context, token).buildAsync()
        future = f
        f.addListener({
            // If the build fails or is cancelled, controller stays null while future stays set, so
            // further connect calls return early until disconnect clears it.
            val c = runCatching { f.get() }.getOrNull() ?: return@addListener
            c.addListener(listener)
            controller = c
            isPlaying = c.isPlaying
            currentMediaId = c.currentMediaItem?.mediaId
            hasMedia = c.mediaItemCount > 0
            speed = c.playbackParameters.speed
            repeatMode = c.repeatMode
            shuffle = c.shuffleModeEnabled
            tick()
            // Runs after the state is seeded, so the queued block sees a live controller; it is
            // cleared so that it runs only once.
            onReady?.invoke()
            onReady = null
        }, ContextCompat.getMainExecutor(context))
    }

    fun disconnect() {
        controller?.removeListener(listener)
        future?.let { MediaController.releaseFuture(it) }
        future = null
        controller = null
    }

    /** Refresh the position/duration read-outs. */
    fun tick() {
        val c = controller ?: return
        // Negative values are clamped to 0; duration stays TIME_UNSET while unknown and is then
        // shown as 0.
        position = c.currentPosition.coerceAtLeast(0)
        duration = c.duration.takeIf { it != C.TIME_UNSET }?.coerceAtLeast(0) ?: 0
    }

    fun whenReady(block: () -> Unit) {
        if (controller != null) block() else onReady = block
    }

    fun play(entries: List<MediaEntry>, index: Int) {
        val c = controller ?: return
        val items = entries.map { it.toMediaItem() }
        val entry = entries[index]
        // The resume point is looked up only for the chosen entry and is 0 when none was stored,
        // so playback starts at the beginning; index must lie within entries.
        val resume = positions.get(entry.uri)
        c.setMediaItems(items, index, resume)
        c.prepare()
        c.play()
    }

    fun togglePlay() {
        val c = controller ?: return
        if (c.isPlaying) {
            c.pause()
        } else {
            // After the end is reached the position is rewound first, so that play starts the item
            // over.
            if (c.playbackState == Player.STATE_ENDED) c.seekTo(0)
            c.play()
        }
    }

    fun seekBy(ms: Long) {
        controller?.let {
            // Clamped to the range from 0 to duration, with only the lower bound applying while
            // duration is unknown; at 5_000 ms, seekBy(-10_000) lands on 0.
            val target = (it.currentPosition + ms).coerceIn(0, it.duration.takeIf { d -> d != C.TIME_UNSET } ?: Long.MAX_VALUE)
            it.seekTo(target)
        }
        tick()
    }

    fun seekTo(ms: Long) {
        controller?.seekTo(ms)
        tick()
    }

    fun next() {
        controller?.seekToNextMediaItem()
    }

    fun previous() {
        val c = controller ?: return
        // Past 3 s, or when there is no earlier item, the current item restarts; at 2_500 ms with
        // an earlier item, it moves back one item.
        if (c.currentPosition > 3_000 || !c.hasPreviousMediaItem()) c.seekTo(0)
        else c.seekToPreviousMediaItem()
    }

    fun changeSpeed(value: Float) {
        controller?.setPlaybackSpeed(value)
    }

    fun cycleRepeat() {
        controller?.let {
            // Cycles OFF, then ALL, then ONE, then OFF; the repeatMode field updates afterwards
            // through onRepeatModeChanged.
            it.repeatMode = when (it.repeatMode) {
                Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
                Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
                else -> Player.REPEAT_MODE_OFF
            }
        }
    }

    fun toggleShuffle() {
        controller?.let { it.shuffleModeEnabled = !it.shuffleModeEnabled }
    }

    /**
     * The media id is the entry URI, the same key that play uses to look up the resume point in
     * PositionStore.
     */
    private fun MediaEntry.toMediaItem(): MediaItem {
        val extras = Bundle().apply {
            // Only the path of the sentences URI is passed.
            sentences?.let { putString(PlaybackService.EXTRA_SENTENCES, Uri.parse(it.uri).path) }
        }
        val metadata = MediaMetadata.Builder()
            .setTitle(title)
            .setArtist("TinyPlayer")
            .setExtras(extras)
            .build()
        return MediaItem.Builder()
            .setUri(Uri.parse(uri))
            .setMediaId(uri)
            .setMimeType(mime)
            .setMediaMetadata(metadata)
            .build()
    }
}
