package app.pelnotix.player

/** A subtitle or sentences file attached to a media entry. */
data class SubtitleFile(val uri: String, val name: String)
