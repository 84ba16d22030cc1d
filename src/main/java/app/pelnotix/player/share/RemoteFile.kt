package app.pelnotix.player.share

/** 课程下的一个音频文件及其大小。 */
data class RemoteFile(val name: String, val size: Long)
