/*
 * Holds one timed text span, with start and end in milliseconds.
 */
package app.pelnotix.player

data class Cue(
  val startMs: Long,
  val endMs: Long,
  val text: String,
)
