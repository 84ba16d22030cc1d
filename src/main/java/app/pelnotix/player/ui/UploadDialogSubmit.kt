/*
 * Submits an upload from a dialog and closes the dialog on success.
 */
package app.pelnotix.player.ui

import app.pelnotix.player.MediaEntry
import app.pelnotix.player.share.ShareState

/** 上传提交：标题去掉首尾空白后 upload；无 error 时调用 onDismiss 关框。 */
internal suspend fun submitUpload(
    share: ShareState,
    entry: MediaEntry,
    onDismiss: () -> Unit,
    title: String,
) {
    share.upload(entry, title.trim())
    // Success is judged by the state's error field read after upload returns, not by a return
    // value.
    if (share.error == null) { onDismiss() }
}
