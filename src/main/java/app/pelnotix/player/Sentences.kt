package app.pelnotix.player

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long

/** Sentence files (句子标注) and the practice timeline built on them. */
object Sentences {

    /** A stretch of one sentence that the current mode plays. */
    private class Stretch(val startMs: Long, var endMs: Long)

    /** Parses a sentences .json file; throws on a broken file. Result sorted by start. */
    fun parse(text: String): List<Sentence> =
        Json.parseToJsonElement(text).jsonArray.map { element ->
            val obj = element.jsonObject
            Sentence(
                startMs = obj.getValue("startMs").jsonPrimitive.long,
                endMs = obj.getValue("endMs").jsonPrimitive.long,
                en = obj["en"]?.jsonPrimitive?.content ?: "",
                zh = obj["zh"]?.jsonPrimitive?.content ?: "",
                parts = obj["parts"]?.jsonArray.orEmpty().map { part ->
                    val p = part.jsonObject
                    Part(
                        startMs = p.getValue("startMs").jsonPrimitive.long,
                        endMs = p.getValue("endMs").jsonPrimitive.long,
                        lang = p.getValue("lang").jsonPrimitive.content,
                    )
                },
            )
        }.sortedBy { it.startMs }

    /** Index of the sentence whose [startMs, endMs) holds [ms], or -1. */
    fun indexAt(sentences: List<Sentence>, ms: Long): Int =
        sentences.indexOfFirst { ms >= it.startMs && ms < it.endMs }

    /**
     * The next step after [ms] inside the sentence that holds it, or null when
     * there is nothing to do. [repeatPending] asks for one more play of the sentence.
     */
    fun nextEvent(
        sentences: List<Sentence>,
        ms: Long,
        mode: PracticeMode,
        repeatPending: Boolean,
    ): PracticeEvent? {
        val sentence = sentences.getOrNull(indexAt(sentences, ms)) ?: return null
        val played = stretches(sentence, mode)
        // Nothing of this sentence plays in this mode: skip to its end.
        if (played.isEmpty()) return PracticeEvent(ms, sentence.endMs)
        val first = played.first()
        val i = played.indexOfFirst { ms >= it.startMs && ms < it.endMs }
        if (i < 0) {
            // In a skipped part: jump to the next played stretch, or past the last one.
            val next = played.firstOrNull { it.startMs > ms }
            return when {
                next != null -> PracticeEvent(ms, next.startMs)
                repeatPending -> PracticeEvent(ms, first.startMs, isRepeat = true)
                else -> PracticeEvent(ms, sentence.endMs)
            }
        }
        val current = played[i]
        return when {
            // Jump over the skipped part to the next played stretch.
            i < played.lastIndex -> PracticeEvent(current.endMs, played[i + 1].startMs)
            repeatPending -> PracticeEvent(current.endMs, first.startMs, isRepeat = true)
            // The rest of the sentence is skipped.
            current.endMs < sentence.endMs -> PracticeEvent(current.endMs, sentence.endMs)
            else -> null
        }
    }

    /** The stretches of [sentence] that [mode] plays, in order; touching parts merge. */
    private fun stretches(sentence: Sentence, mode: PracticeMode): List<Stretch> {
        // ALL, or a sentence without parts, plays the whole span.
        if (mode == PracticeMode.ALL || sentence.parts.isEmpty()) {
            return listOf(Stretch(sentence.startMs, sentence.endMs))
        }
        val parts = sentence.parts
            .filter { (it.lang == "zh") == (mode == PracticeMode.ZH_ONLY) }
            .sortedBy { it.startMs }
        val out = mutableListOf<Stretch>()
        for (part in parts) {
            val last = out.lastOrNull()
            if (last != null && part.startMs <= last.endMs) last.endMs = maxOf(last.endMs, part.endMs)
            else out += Stretch(part.startMs, part.endMs)
        }
        return out
    }
}
