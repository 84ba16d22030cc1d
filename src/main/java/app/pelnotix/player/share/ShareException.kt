package app.pelnotix.player.share

/** 共享服务请求失败时抛出。 */
class ShareException(message: String, val unauthorized: Boolean = false) : Exception(message)
