package app.pelnotix.player

/** A time span of the media in one language. */
data class Part(val startMs: Long, val endMs: Long, val lang: String)
