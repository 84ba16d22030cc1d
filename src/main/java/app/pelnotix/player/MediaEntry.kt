package app.pelnotix.player

/** One playable item. */
data class MediaEntry(
    val uri: String,
    val name: String,
    val mime: String,
    val durationMs: Long,
    val copied: Boolean,
    val subtitles: List<SubtitleFile> = emptyList(),
    /** Paired per-sentence subtitles used by sentence practice, if any. */
    val sentences: SubtitleFile? = null,
    val vbr: Boolean = false,
) {
    val isVideo: Boolean get() = mime.startsWith("video/")
    /**
     * Drops only the last extension: "a.b.mp3" gives "a.b"; a dotless name stays whole.
     */
    val title: String get() = name.substringBeforeLast('.', name)
}
