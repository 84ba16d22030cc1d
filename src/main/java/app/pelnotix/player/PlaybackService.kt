package app.pelnotix.player

import android.app.PendingIntent
import android.content.Intent
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.extractor.DefaultExtractorsFactory
import androidx.media3.extractor.mp3.Mp3Extractor
import androidx.media3.session.MediaSession
import androidx.media3.session.MediaSessionService
import java.io.File

/**
 * Keeps the ExoPlayer instance alive across activity recreation and exposes it
 * through a MediaSession, so Android shows media notification and lock-screen controls.
 */
class PlaybackService : MediaSessionService() {
    /**
     * Null after onDestroy; every use goes through session?.player, so late callbacks return
     * early.
     */
    private var session: MediaSession? = null

    private lateinit var positions: PositionStore
    /**
     * Main looper, so these timers and the player listener run on one thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** Persist the position of the playing item every few seconds (not every tick). */
    private val saveTick = object : Runnable {
        override fun run() {
            savePosition()
            handler.postDelayed(this, 3_000)
        }
    }

    private val listener = object : Player.Listener {
        override fun onIsPlayingChanged(isPlaying: Boolean) {
            // Cancel all three first so pause/play toggles never stack duplicate loops or fire a
            // seek while paused.
            handler.removeCallbacks(saveTick)
            handler.removeCallbacks(practiceTick)
            handler.removeCallbacks(eventRunnable)
            if (isPlaying) {
                handler.post(saveTick)
                handler.post(practiceTick)
            } else savePosition()
        }

        override fun onPlaybackStateChanged(state: Int) {
            // Finished: clear its spot so it starts fresh if revisited.
            if (state == Player.STATE_ENDED) {
                session?.player?.currentMediaItem?.mediaId?.let { positions.clear(it) }
            }
        }

        private var lastItem: MediaItem? = null

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            val player = session?.player ?: return
            // The previous item played through to the next one: forget its spot.
            if (reason == Player.MEDIA_ITEM_TRANSITION_REASON_AUTO) {
                // lastItem still holds the previous item here; it is updated only below.
                lastItem?.mediaId?.let { positions.clear(it) }
            }
            lastItem = mediaItem
            loadSentences(mediaItem)
            // A changed playlist keeps the position it was given.
            if (mediaItem == null || reason == Player.MEDIA_ITEM_TRANSITION_REASON_PLAYLIST_CHANGED) return
            val saved = positions.get(mediaItem.mediaId)
            // Only a positive saved spot seeks; otherwise the item starts where the player put it.
            if (saved > 0) player.seekTo(saved)
        }

        override fun onPositionDiscontinuity(
            oldPosition: Player.PositionInfo,
            newPosition: Player.PositionInfo,
            reason: Int,
        ) {
            // Other jumps are caught by practiceTick within 250ms while playing.
            if (reason == Player.DISCONTINUITY_REASON_SEEK) schedulePractice()
        }

        override fun onPlaybackParametersChanged(playbackParameters: PlaybackParameters) =
            schedulePractice()
    }

    // Sentence practice: the next event is waited for with one timer aimed at its
    // exact millisecond instead of being polled for.
    private lateinit var practice: PracticeSettings
    private var sentences: List<Sentence> = emptyList()
    /**
     * -1 means no sentence seen yet, so the first one found resets repeatsDone.
     */
    private var lastSentence = -1
    private var repeatsDone = 0
    /** The event just scheduled, to revalidate against the playhead when its timer fires. */
    private var pending: PracticeEvent? = null

    /** Re-aim the practice timer at the next event after the playhead and the speed. */
    private fun schedulePractice() {
        handler.removeCallbacks(eventRunnable)
        pending = null
        val player = session?.player ?: return
        if (sentences.isEmpty() || !player.isPlaying) return
        val pos = player.currentPosition
        val index = Sentences.indexAt(sentences, pos)
        // The playhead is outside every sentence, so no timer is set; practiceTick tries again.
        if (index < 0) return
        // Re-arming in the same sentence must not reset its repeats.
        if (index != lastSentence) { lastSentence = index; repeatsDone = 0 }

        val event = Sentences.nextEvent(
            sentences, pos,
            practice.mode, repeatPending = repeatsDone + 1 < practice.repeat,
        ) ?: return
        pending = event
        // Delay is in wall time: 3000ms of media at speed 1.5 is 2000ms. A non-positive speed
        // falls back to 1.
        val speed = player.playbackParameters.speed.takeIf { it > 0f } ?: 1f
        handler.postDelayed(eventRunnable, ((event.atMs - pos) / speed).toLong().coerceAtLeast(0))
    }

    /** The timer fired: seek now, and aim again at whatever comes next. */
    private fun firePending() {
        val event = pending ?: return
        // Cleared first so a stale event can never fire twice.
        pending = null
        val player = session?.player ?: return
        if (!player.isPlaying) return
        // Fire only if the playhead is still near the planned moment; otherwise re-aim.
        val pos = player.currentPosition
        // Timers may fire late, so up to 2000ms late or 400ms early still counts; outside that,
        // the planned seek is dropped.
        if (pos < event.atMs - 400 || pos > event.atMs + 2000) { schedulePractice(); return }
        // Counted before logging, so the first repeat logs as "repeat 2/3", play 2 of 3.
        if (event.isRepeat) repeatsDone++
        Log.i("Practice", "${practice.mode}" +
            (if (event.isRepeat) " repeat ${repeatsDone + 1}/${practice.repeat}" else "") +
            ": at $pos (planned ${event.atMs}) -> ${event.seekToMs}")
        player.seekTo(event.seekToMs)
        handler.post { schedulePractice() }  // re-aim from the new playhead
    }

    private val eventRunnable = Runnable { firePending() }

    /** Re-aim the practice timer every 250ms to follow drift. */
    private val practiceTick = object : Runnable {
        override fun run() {
            schedulePractice()
            handler.postDelayed(this, 250)
        }
    }

    private val prefsListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            schedulePractice()
        }

    /** Load the paired sentence list attached to this item (if any). */
    private fun loadSentences(item: MediaItem?) {
        val path = item?.mediaMetadata?.extras?.getString(EXTRA_SENTENCES)
        sentences = path?.let {
            // An unreadable or unparsable file turns practice off for this item instead of
            // failing.
            runCatching { Sentences.parse(File(it).readText()) }.getOrDefault(emptyList())
        } ?: emptyList()
        // Old indices and counts refer to the previous list.
        lastSentence = -1
        repeatsDone = 0
    }

    override fun onCreate() {
        super.onCreate()
        positions = PositionStore(this)
        practice = PracticeSettings(this)
        // A settings change re-aims the timer at once; unregistered in onDestroy.
        practice.prefs.registerOnSharedPreferenceChangeListener(prefsListener)
        // Index seeking keeps seeks in variable-bitrate MP3s accurate.
        val player = ExoPlayer.Builder(this)
            .setMediaSourceFactory(
                DefaultMediaSourceFactory(
                    this,
                    DefaultExtractorsFactory().setMp3ExtractorFlags(
                        Mp3Extractor.FLAG_ENABLE_INDEX_SEEKING),
                ),
            )
            .setAudioAttributes(AudioAttributes.DEFAULT, true)
            .setHandleAudioBecomingNoisy(true)
            .setWakeMode(C.WAKE_MODE_LOCAL)
            .build()
        player.addListener(listener)
        val launchIntent = PendingIntent.getActivity(
            this, 0,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        session = MediaSession.Builder(this, player).setSessionActivity(launchIntent).build()
    }

    private fun savePosition() {
        val player = session?.player ?: return
        val id = player.currentMediaItem?.mediaId ?: return
        if (player.playbackState == Player.STATE_ENDED) return  // onPlaybackStateChanged cleared it
        // An unknown duration is stored as 0.
        positions.save(id, player.currentPosition, player.duration.takeIf { it != C.TIME_UNSET } ?: 0)
    }

    override fun onGetSession(controllerInfo: MediaSession.ControllerInfo): MediaSession? =
        session

    // Keep running after the task is swiped away only while something is set to play.
    override fun onTaskRemoved(rootIntent: Intent?) {
        val player = session?.player
        if (player == null || !player.playWhenReady || player.mediaItemCount == 0) stopSelf()
    }

    override fun onDestroy() {
        practice.prefs.unregisterOnSharedPreferenceChangeListener(prefsListener)
        // Stop the timers before releasing so no tick touches a released player; save first while
        // the player is still readable.
        handler.removeCallbacks(saveTick)
        handler.removeCallbacks(practiceTick)
        handler.removeCallbacks(eventRunnable)
        savePosition()
        session?.run {
            player.removeListener(listener)
            player.release()
            release()
        }
        session = null
        super.onDestroy()
    }

    companion object {
        /** Extras key: path of the sentence subtitle file paired with the item. */
        const val EXTRA_SENTENCES = "sentencesPath"
    }
}
