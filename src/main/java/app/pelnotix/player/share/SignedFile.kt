package app.pelnotix.player.share

/** 一个文件的签名直链。 */
data class SignedFile(val name: String, val size: Long, val url: String)
