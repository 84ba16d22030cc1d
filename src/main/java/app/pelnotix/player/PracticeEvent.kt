package app.pelnotix.player

/** One step along the practice timeline. `atMs` is when it starts,
 *  `seekToMs` is where playback jumps, `isRepeat` marks a repetition. */
data class PracticeEvent(
    val atMs: Long,
    val seekToMs: Long,
    val isRepeat: Boolean = false,
)
