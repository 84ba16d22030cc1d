/*
 * Supplies the player screen with fixed text labels and icons, each stored as a composable lambda
 * in one object. Because the object is initialized only once, every val holds the same lambda
 * instance on each recomposition. Each val's receiver type decides where it can go: RowScope ones
 * fill row-content slots such as Material buttons, LazyItemScope ones become lazy list items, and
 * the rest fill plain slots. None of the lambdas takes parameters or reads state, so what they
 * draw never changes.
 */
package app.pelnotix.player.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import app.pelnotix.player.R

internal object AppFixedContent {
  /**
   * The title is a literal string rather than a string resource, while the icons below load their
   * drawables through painterResource.
   */
  internal val appTitle: @Composable () -> Unit = { Text(text = "TinyPlayer") }

  internal val hubButtonLabel: @Composable RowScope.() -> Unit = { Text("课程库") }

  internal val addFilesIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_add),
        contentDescription = "添加文件")
  }

  /**
   * This item only adds 8.dp of empty height after the last entry in the lazy list.
   */
  internal val listEndSpacer: @Composable LazyItemScope.() -> Unit = { Spacer(modifier = Modifier.height(8.dp)) }

  internal val entryMenuIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_expand_more),
        contentDescription = "更多")
  }

  internal val addSubtitlesLabel: @Composable () -> Unit = { Text("添加字幕 / 句子标注 (srt / vtt / json)") }

  /**
   * A null contentDescription makes the icon decorative, so accessibility services skip it.
   * addFilesIcon uses the same ic_add drawable but does have a description.
   */
  internal val addSubtitlesIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_add),
        contentDescription = null)
  }

  internal val removeSentencesLabel: @Composable () -> Unit = { Text("移除句子标注 (json)") }

  internal val removeEntryLabel: @Composable () -> Unit = { Text("从列表移除") }

  internal val deleteIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_delete),
        contentDescription = null)
  }

  internal val replayIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_replay),
        contentDescription = "后退10秒")
  }

  internal val skipNextIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_skip_next),
        contentDescription = "下一个")
  }

  /**
   * Uses the same ic_expand_more drawable as entryMenuIcon, so only the description tells the two
   * apart to accessibility services.
   */
  internal val collapseIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_expand_more),
        contentDescription = "收起")
  }

  /**
   * The four large icons set an explicit 32.dp size. replayIcon and skipNextIcon use the same
   * drawables at the default Icon size.
   */
  internal val largeSkipPreviousIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_skip_previous),
        contentDescription = "上一个",
        modifier = Modifier.size(32.dp))
  }

  internal val largeReplayIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_replay),
        contentDescription = "后退10秒",
        modifier = Modifier.size(32.dp))
  }

  internal val largeForwardIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_forward),
        contentDescription = "前进10秒",
        modifier = Modifier.size(32.dp))
  }

  internal val largeSkipNextIcon: @Composable () -> Unit = {
    Icon(painter = painterResource(R.drawable.ic_skip_next),
        contentDescription = "下一个",
        modifier = Modifier.size(32.dp))
  }

  /**
   * The RowScope receiver lets these sentence-navigation labels be passed straight into a
   * row-content slot without being wrapped.
   */
  internal val previousSentenceLabel: @Composable RowScope.() -> Unit = { Text("上一句") }

  internal val repeatSentenceLabel: @Composable RowScope.() -> Unit = { Text("重复本句") }

  internal val nextSentenceLabel: @Composable RowScope.() -> Unit = { Text("下一句") }
}
