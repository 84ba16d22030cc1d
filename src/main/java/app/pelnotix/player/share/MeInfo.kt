package app.pelnotix.player.share

/** 当前用户信息与存储配额。 */
data class MeInfo(val user: ShareUser, val usedBytes: Long, val quotaBytes: Long)
