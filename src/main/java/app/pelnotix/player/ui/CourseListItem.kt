/*
 * Draws one course row in a lazy list: a list item with headline, supporting text and trailing
 * controls, followed by a divider. The course is taken from items by index, and its download
 * progress and downloaded flag are read from share before the row is built, so the headline,
 * supporting and trailing parts all see the same values.
 */
package app.pelnotix.player.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.ListItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import app.pelnotix.player.share.RemoteCourse
import app.pelnotix.player.share.ShareState
import kotlinx.coroutines.CoroutineScope

@Composable
fun LazyItemScope.CourseListItem(
    items: List<RemoteCourse>,
    index: Int,
    share: ShareState,
    scope: CoroutineScope,
    onDelete: (RemoteCourse) -> Unit,
) {
    val course = items[index]
    val menu = remember { mutableStateOf(false) }
    val progress = share.downloads[course.id]
    // A course counts as downloaded only while no download progress is recorded for its id.
    val downloaded = progress == null && share.isDownloaded(course)
    ListItem(
        headlineContent = courseHeadline(course),
        supportingContent = courseSupporting(course, progress),
        trailingContent = {
            CourseTrailingContent(
                progress = progress,
                downloaded = downloaded,
                scope = scope,
                share = share,
                course = course,
                menu = menu,
                onDelete = onDelete,
            )
        },
    )
    HorizontalDivider()
}
