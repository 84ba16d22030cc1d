package app.pelnotix.player

/** One subtitle sentence. Times in milliseconds. */
data class Sentence(
    val startMs: Long,
    val endMs: Long,
    val en: String,
    val zh: String,
    val parts: List<Part>,
)
