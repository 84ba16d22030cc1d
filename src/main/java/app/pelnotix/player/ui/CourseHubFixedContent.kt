/*
 * Supplies the course library screen with its titles, menu entries, invite labels and course
 * action labels, each stored as a composable lambda in one object. The receiver type decides the
 * slot: RowScope vals go into row-content slots such as buttons, emptyCourseListText is emitted as
 * a lazy list item, and the rest fill plain slots. Several icons here reuse the same drawables as
 * AppFixedContent, with different descriptions.
 */
package app.pelnotix.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.pelnotix.player.R

/**
 * The same pattern as [AppFixedContent] applies here. Every label is fixed text built
 * once. Anything that varies, such as a course name or a generated code, has to be passed in by
 * the caller.
 */
internal object CourseHubFixedContent {
  internal val hubTitle: @Composable () -> Unit = { Text("课程库") }

  /**
   * Draws the ic_expand_more drawable and is set apart from courseMenuIcon only by its
   * contentDescription.
   */
  internal val closeIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_expand_more),
        contentDescription = "关闭")
  }

  /**
   * Shares the "更多" description with courseMenuIcon but draws ic_add instead of ic_expand_more.
   */
  internal val hubMenuIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_add),
        contentDescription = "更多")
  }

  internal val inviteMenuLabel: @Composable () -> Unit = { Text("邀请家人") }

  internal val logoutLabel: @Composable () -> Unit = { Text("退出邀请码") }

  internal val doneLabel: @Composable RowScope.() -> Unit = { Text("完成") }

  internal val inviteDialogTitle: @Composable () -> Unit = { Text("邀请家人") }

  internal val sendInviteLabel: @Composable RowScope.() -> Unit = { Text("发送邀请") }

  internal val copyLabel: @Composable RowScope.() -> Unit = { Text("复制") }

  /**
   * Fixed hint text for the invitee name. The name the user types is not stored here.
   */
  internal val inviteeNameLabel: @Composable () -> Unit = { Text("对方的名字，比如：小王") }

  internal val createInviteLabel: @Composable RowScope.() -> Unit = { Text("生成邀请码") }

  internal val resetInviteLabel: @Composable RowScope.() -> Unit = { Text("重新生成") }

  internal val inviteCodeLabel: @Composable () -> Unit = { Text("邀请码") }

  /**
   * This is the only entry here that styles itself: it adds 16.dp of padding and reads
   * onSurfaceVariant from MaterialTheme when composed, so it follows whichever theme surrounds the
   * list.
   */
  internal val emptyCourseListText: @Composable LazyItemScope.() -> Unit = {
    Text(text = "还没有人分享课程", modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val downloadLabel: @Composable RowScope.() -> Unit = { Text("下载") }

  /**
   * Matches AppFixedContent.entryMenuIcon in both drawable and description but is defined
   * separately in this object.
   */
  internal val courseMenuIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_expand_more),
        contentDescription = "更多")
  }

  internal val deleteCourseLabel: @Composable () -> Unit = { Text("从课程库删除") }

  internal val shareToHubLabel: @Composable () -> Unit = { Text("分享到课程库") }

  internal val courseTitleLabel: @Composable () -> Unit = { Text("课程名") }

  internal val uploadLabel: @Composable RowScope.() -> Unit = { Text("上传") }

  /**
   * Like uploadLabel, this label takes RowScope so it can be passed straight into a row-content
   * slot.
   */
  internal val cancelLabel: @Composable RowScope.() -> Unit = { Text("取消") }
}
