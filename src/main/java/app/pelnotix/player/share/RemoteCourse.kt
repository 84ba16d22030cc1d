package app.pelnotix.player.share

/** 一门远端课程。 */
data class RemoteCourse(
    val id: String,
    val title: String,
    val owner: String,          // 上传者名字
    val ownerId: String,        // 上传者 id
    val sentences: Int?,
    val durationMs: Long?,
    val files: List<RemoteFile>,
    val totalBytes: Long
)
