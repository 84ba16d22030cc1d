/*
 * Converts a list of MediaEntry records to a JSON array string and back. encode writes every
 * field, and decode reads the same shape. decode is lenient: blank or malformed text gives an
 * empty list, and an entry without a readable uri or name is dropped. A bad sentences or subtitle
 * item is dropped on its own while its entry is kept.
 */
package app.pelnotix.player

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

object LibraryCodec {
  fun encode(entries: List<MediaEntry>): String =
    buildJsonArray {
      for (entry in entries) {
        add(buildJsonObject {
          put("uri", entry.uri)
          put("name", entry.name)
          put("mime", entry.mime)
          put("durationMs", entry.durationMs)
          put("copied", entry.copied)
          put("vbr", entry.vbr)
          // The sentences key is written only when non-null, so decode finds it absent and
          // restores null.
          entry.sentences?.let { file ->
            put("sentences", buildJsonObject {
              put("uri", file.uri)
              put("name", file.name)
            })
          }
          put("subtitles", buildJsonArray {
            for (file in entry.subtitles) {
              add(buildJsonObject {
                put("uri", file.uri)
                put("name", file.name)
              })
            }
          })
        })
      }
    }.toString()

  fun decode(text: String): List<MediaEntry> {
    if (text.isBlank()) return emptyList()
    // Unparseable text, or a top-level value that is not an array, yields an empty list instead of
    // throwing.
    val array: JsonArray = runCatching { Json.parseToJsonElement(text).jsonArray }.getOrElse { return emptyList() }
    return array.mapNotNull { element ->
      runCatching {
        val obj = element.jsonObject
        MediaEntry(
          uri = obj.getValue("uri").jsonPrimitive.content,
          name = obj.getValue("name").jsonPrimitive.content,
          mime = obj["mime"]?.jsonPrimitive?.content ?: "audio/*",
          durationMs = obj["durationMs"]?.jsonPrimitive?.longOrNull ?: 0L,
          copied = obj["copied"]?.jsonPrimitive?.content == "true",
          vbr = obj["vbr"]?.jsonPrimitive?.content == "true",
          sentences = obj["sentences"]?.let { file ->
            runCatching {
              SubtitleFile(
                uri = file.jsonObject.getValue("uri").jsonPrimitive.content,
                name = file.jsonObject.getValue("name").jsonPrimitive.content,
              )
            }.getOrNull()
          },
          subtitles = obj["subtitles"]?.jsonArray.orEmpty().mapNotNull { file ->
            runCatching {
              SubtitleFile(
                uri = file.jsonObject.getValue("uri").jsonPrimitive.content,
                name = file.jsonObject.getValue("name").jsonPrimitive.content,
              )
            }.getOrNull()
          },
        )
      }.getOrNull()
    }
  }
}
