package app.pelnotix.player.share

/** 当前用户。 */
data class ShareUser(val id: String, val name: String, val displayName: String, val canUpload: Boolean)
