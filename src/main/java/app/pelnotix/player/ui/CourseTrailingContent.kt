/*
 * Draws the trailing part of a course row: a status or download control, then an overflow menu for
 * the course's owner. Exactly one of three states shows, checked in order: percent progress, a
 * downloaded label, or a download button. The menu's open flag lives in the caller's menu holder,
 * which the toggle, dismiss and menu content callbacks all receive.
 */
package app.pelnotix.player.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import app.pelnotix.player.share.RemoteCourse
import app.pelnotix.player.share.ShareState
import kotlinx.coroutines.CoroutineScope

@Composable
internal fun CourseTrailingContent(
    progress: Float?,
    downloaded: Boolean,
    scope: CoroutineScope,
    share: ShareState,
    course: RemoteCourse,
    menu: MutableState<Boolean>,
    onDelete: (RemoteCourse) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        when {
            // Progress is treated as a fraction, so 0.456 becomes 45.6 and toInt truncates it to
            // 45%.
            progress != null -> Text(
                "${(progress * 100).toInt()}%",
                style = MaterialTheme.typography.labelMedium,
            )
            downloaded -> Text(
                "已下载",
                style = MaterialTheme.typography.labelLarge,
                color = MaterialTheme.colorScheme.primary,
            )
            else -> TextButton(onClick = remember(scope, share, course) { downloadCourse(scope, share, course) }) {
                Text("下载")
            }
        }
        // Only the owner of a course gets the overflow menu.
        if (course.ownerId == share.me?.user?.id) {
            Box {
                // Remembered without keys, so the callback keeps the menu holder from the first
                // composition.
                IconButton(onClick = remember { toggleMenu(menu) }) {
                    Icon(Icons.Default.MoreVert, contentDescription = "更多")
                }
                DropdownMenu(
                    expanded = menu.value,
                    onDismissRequest = remember { dismissMenu(menu) },
                ) {
                    courseMenuContent(onDelete, course, menu)
                }
            }
        }
    }
}
