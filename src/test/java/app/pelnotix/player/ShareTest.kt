package app.pelnotix.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.lifecycleScope
import androidx.test.core.app.ActivityScenario
import app.pelnotix.player.share.ShareState
import app.pelnotix.player.share.codeFromText
import app.pelnotix.player.share.inviteMessage
import kotlinx.coroutines.launch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.ShareServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ShareTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val code = "ABCD2345"
    private var server: ShareServer? = null
    private val url get() = server!!.baseUrl
    private val clip get() = Host.app.getSystemService(ClipboardManager::class.java)!!
    private val sharePrefs get() = Host.app.getSharedPreferences("share", 0)

    @After fun stop() { Host.stop(); server?.stop() }

    private fun serve(quota: Long = 200L shl 20) { server = ShareServer(firstCode = code, quotaBytes = quota).apply { start() } }
    private fun has(t: String) = compose.onAllNodes(hasText(t, substring = true)).fetchSemanticsNodes().isNotEmpty()
    private fun wait(t: String) = assertTrue(t, Host.runUntil { has(t) })
    private fun click(t: String) = compose.onNodeWithText(t).performClick()
    private fun menu() = compose.onAllNodesWithContentDescription("更多").onLast().performClick()
    private fun start(vararg extras: Pair<String, String>) = Host.start(Intent().putExtra("openHub", true)
        .putExtra("shareServer", url).apply { extras.forEach { putExtra(it.first, it.second) } })

    private fun seed(name: String = "tone.mp3") {
        val dir = Host.app.cacheDir
        val mp3 = File(dir, "tone.mp3").apply { writeBytes(ByteArray(100_000)) }
        val srt = File(dir, "tone.srt").apply { writeText("1\n00:00:00,000 --> 00:00:01,000\nhi\n") }
        val json = File(dir, "tone.json").apply { writeText("""[{"startMs":0,"endMs":900},{"startMs":900,"endMs":2000}]""") }
        val entry = MediaEntry(mp3.toURI().toString(), name, "audio/mpeg", 4000, false,
            listOf(SubtitleFile(srt.toURI().toString(), "tone.srt")), SubtitleFile(json.toURI().toString(), "tone.json"))
        Host.app.getSharedPreferences("library", 0).edit().putString("entries", LibraryCodec.encode(listOf(entry))).commit()
    }

    private fun act(s: ActivityScenario<MainActivity>, block: suspend ShareState.() -> Unit) {
        var done = false
        s.onActivity { a ->
            val share = MainActivity::class.java.getDeclaredField("share").apply { isAccessible = true }.get(a) as ShareState
            a.lifecycleScope.launch { share.block(); done = true }
        }
        assertTrue(Host.runUntil { done })
    }

    @Test fun loginFromClipboardRejectsWrongCodeAndLogsOut() {
        serve()
        clip.setPrimaryClip(ClipData.newPlainText("", inviteMessage(code, url)))
        start()
        compose.onNode(hasSetTextAction()).assertTextContains(code).performTextReplacement("WXYZ2345")
        click("登录")
        wait("邀请码无效")
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        click("登录")
        wait("已用 0.0 MB / 200.0 MB")
        assertTrue(has("owner") && has("还没有人分享课程"))
        menu(); click("退出邀请码")
        wait("登录")
        assertNull(sharePrefs.getString("token", null))
    }

    @Test fun unknownTokenLogsOut() {
        serve()
        sharePrefs.edit().putString("server", url).putString("token", "stale").commit()
        Host.start(Intent().putExtra("openHub", true))
        wait("请先登录")
        compose.onNodeWithText("登录").assertExists()
        assertNull(sharePrefs.getString("token", null))
    }

    @Test fun ownerUploadsIsRefusedOverQuotaAndDeletes() {
        serve(quota = 150_000)
        seed()
        Host.start(Intent().putExtra("shareServer", url).putExtra("inviteCode", code))
        click("tone")
        assertTrue(Host.runUntil { has("播放中") || has("已暂停") })
        click("课程库")
        wait("owner")
        menu(); click("分享到课程库")
        compose.onNode(hasSetTextAction()).performTextReplacement("Lesson 1")
        click("上传")
        wait("owner · 2 句 · 0:04 · 0.1 MB")
        assertTrue(Host.runUntil { !has("课程名") } && has("已下载"))
        menu(); click("分享到课程库"); click("上传")
        wait("超出空间配额")
        click("取消")
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick()
        click("从课程库删除")
        wait("还没有人分享课程")
    }

    @Test fun inviteCopyResetAndSend() {
        serve()
        val s = start("inviteCode" to code)
        wait("owner")
        menu(); click("邀请家人")
        compose.onNode(hasSetTextAction()).performTextInput("小王")
        click("生成邀请码")
        wait("复制")
        click("复制")
        val text = clip.primaryClip!!.getItemAt(0).text.toString()
        val first = codeFromText(text)!!
        assertEquals(inviteMessage(first, url), text)
        assertTrue(has(first))
        compose.onNodeWithText("重新生成").performScrollTo().performClick()
        assertTrue(Host.runUntil { !has(first) })
        compose.onNodeWithText("发送邀请").performScrollTo().performClick()
        var sent: Intent? = null
        s.onActivity { sent = shadowOf(it).nextStartedActivity }
        val send = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val second = codeFromText(send.getStringExtra(Intent.EXTRA_TEXT))!!
        assertTrue(second != first && has(second))
    }

    @Test fun debugHookUploadsThenInviteeDownloadsAndIsRefused() {
        serve()
        seed()
        var s = start("inviteCode" to code, "uploadEntry" to "tone.mp3")
        assertTrue(Host.runUntil { "upload tone.mp3: ok" in logs() })
        var invite = ""
        act(s) { invite = invite("小王")!!.code }
        Host.stop()
        sharePrefs.edit().clear().commit()
        Host.app.getSharedPreferences("library", 0).edit().clear().commit()
        s = start("inviteCode" to invite, "downloadTitle" to "tone")
        assertTrue(Host.runUntil { "download tone: ok" in logs() })
        val mp3 = File(Host.app.filesDir, "media/tone/tone.mp3")
        assertArrayEquals(File(Host.app.cacheDir, "tone.mp3").readBytes(), mp3.readBytes())
        val entry = Host.app.library.entries.single()
        assertEquals(mp3.path, android.net.Uri.parse(entry.uri).path)
        assertEquals("tone.json", entry.sentences?.name)
        assertEquals(listOf("tone.srt"), entry.subtitles.map { it.name })
        wait("已下载")
        assertEquals(1, compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().size)
        act(s) { upload(entry, "mine") }
        wait("没有上传权限")
        act(s) { delete(courses.single()) }
        wait("只能删除自己的课程")
    }

    @Test fun downloadKeepsFilesInsideTheCourseFolder() {
        serve()
        seed("../evil.mp3")
        start("inviteCode" to code, "uploadEntry" to "../evil.mp3")
        assertTrue(Host.runUntil { "upload ../evil.mp3: ok" in logs() })
        Host.stop()
        Host.app.getSharedPreferences("library", 0).edit().clear().commit()
        start("downloadTitle" to "../evil")
        assertTrue(Host.runUntil { "download ../evil: Invalid file name: ../evil.mp3" in logs() })
        assertFalse(File(Host.app.filesDir, "media/evil.mp3").exists())
        assertTrue(Host.app.library.entries.isEmpty())
    }

    private fun logs() = ShadowLog.getLogsForTag("Share").map { it.msg }
}
