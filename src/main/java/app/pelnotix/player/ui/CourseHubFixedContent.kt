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
 * The same pattern as the other singleton object applies here. Every label is fixed text built
 * once. Anything that varies, such as a course name or a generated code, has to be passed in by
 * the caller.
 */
internal object `ComposableSingletons$CourseHubKt` {
  internal val `lambda$627741139`: @Composable () -> Unit = { Text("课程库") }

  internal val `lambda$-530902413`: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_expand_more),
        contentDescription = "关闭")
  }

  internal val `lambda$2099261343`: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_add),
        contentDescription = "更多")
  }

  internal val `lambda$644740232`: @Composable () -> Unit = { Text("邀请家人") }

  internal val `lambda$1510279551`: @Composable () -> Unit = { Text("退出邀请码") }

  internal val `lambda$846414636`: @Composable RowScope.() -> Unit = { Text("完成") }

  internal val `lambda$1976243397`: @Composable () -> Unit = { Text("邀请家人") }

  internal val `lambda$-1344844618`: @Composable RowScope.() -> Unit = { Text("发送邀请") }

  internal val `lambda$113317577`: @Composable RowScope.() -> Unit = { Text("复制") }

  internal val `lambda$-266017516`: @Composable () -> Unit = { Text("对方的名字，比如：小王") }

  internal val `lambda$-627646722`: @Composable RowScope.() -> Unit = { Text("生成邀请码") }

  internal val `lambda$968665877`: @Composable RowScope.() -> Unit = { Text("重新生成") }

  internal val `lambda$-1827328075`: @Composable () -> Unit = { Text("邀请码") }

  /**
   * The LazyItemScope receiver means this is added as a list item. The onSurfaceVariant color
   * mutes this empty-list message against normal entries.
   */
  internal val `lambda$-488152375`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "还没有人分享课程", modifier = Modifier.padding(16.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant)
  }

  internal val `lambda$-940405604`: @Composable RowScope.() -> Unit = { Text("下载") }

  internal val `lambda$-1843000261`: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_expand_more),
        contentDescription = "更多")
  }

  internal val `lambda$-242966428`: @Composable () -> Unit = { Text("从课程库删除") }

  internal val `lambda$-702713287`: @Composable () -> Unit = { Text("分享到课程库") }

  internal val `lambda$1347660426`: @Composable () -> Unit = { Text("课程名") }

  internal val `lambda$614862194`: @Composable RowScope.() -> Unit = { Text("上传") }

  internal val `lambda$-1751172876`: @Composable RowScope.() -> Unit = { Text("取消") }
}
