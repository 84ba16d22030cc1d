package app.pelnotix.player

import android.content.Context

/** Per-file resume point. Keyed by the entry URI string. */
class PositionStore(context: Context) {
    private val prefs = context.getSharedPreferences("positions", Context.MODE_PRIVATE)

    fun get(mediaId: String): Long = prefs.getLong(mediaId, 0L)

    fun save(mediaId: String, positionMs: Long, durationMs: Long) {
        // Nearly finished → treat as completed, so the file replays from the start next time.
        if (durationMs > 0 && positionMs >= durationMs - 3_000) {
            clear(mediaId)
            return
        }
        // Positions of 1,000 ms or less clear the entry, so playback starts at 0.
        if (positionMs > 1_000) {
            prefs.edit().putLong(mediaId, positionMs).apply()
        } else {
            clear(mediaId)
        }
    }

    fun clear(mediaId: String) {
        prefs.edit().remove(mediaId).apply()
    }

    /** Per-video subtitle timing offset (ms). */
    fun subtitleOffset(mediaId: String): Long = prefs.getLong("offset:$mediaId", 0L)

    fun setSubtitleOffset(mediaId: String, ms: Long) {
        prefs.edit().putLong("offset:$mediaId", ms).apply()
    }
}
