/*
 * Drives the sharing hub end to end against a local ShareServer. Each test starts the server,
 * launches MainActivity through Host with intent extras that point it at the server, then checks
 * the Compose screen, the clipboard, shared preferences, Share log lines and downloaded files.
 * Tests that play two people stop the host and clear the share and library preferences between
 * them. act reaches the activity's private ShareState by reflection to call its suspend methods
 * without going through the screen.
 */
package app.pelnotix.player

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithContentDescription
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
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import stubs.ShareServer
import java.io.File

class ShareTest : UiCase() {
    private val code = "ABCD2345"
    private var server: ShareServer? = null
    /**
     * Needs serve() to have run first; before that the !! throws.
     */
    private val url get() = server!!.baseUrl
    private val clip get() = Host.app.getSystemService(ClipboardManager::class.java)!!
    private val sharePrefs get() = Host.app.getSharedPreferences("share", 0)

    @After fun stopServer() { server?.stop() }

    /**
     * The default quota is 200 × 2^20 bytes, which the hub shows as 200.0 MB.
     */
    private fun serve(quota: Long = 200L shl 20) { server = ShareServer(firstCode = code, quotaBytes = quota).apply { start() } }
    private fun wait(t: String) = until { shows(t) }
    private fun menu() = compose.onAllNodesWithContentDescription("更多").onLast().performClick()
    /**
     * Every launch opens the hub and points the app at this server; each extra pair becomes a
     * string extra.
     */
    private fun start(vararg extras: Pair<String, String>) = Host.start(Intent().putExtra("openHub", true)
        .putExtra("shareServer", url).apply { extras.forEach { putExtra(it.first, it.second) } })

    /** A 100,000-byte lesson with a subtitle and two sentences. */
    private fun lesson(name: String = "tone.mp3"): MediaEntry {
        // The file is always cacheDir/tone.mp3 with 100,000 zero bytes, whatever name is given.
        // The name only labels the entry, which lets the path test upload this file under
        // ../evil.mp3.
        val mp3 = File(Host.app.cacheDir, "tone.mp3").apply { writeBytes(ByteArray(100_000)) }
        val srt = u("tone.srt", "1\n00:00:00,000 --> 00:00:01,000\nhi\n")
        val json = u("tone.json", """[{"startMs":0,"endMs":900},{"startMs":900,"endMs":2000}]""")
        return MediaEntry(mp3.toURI().toString(), name, "audio/mpeg", 4000, false,
            listOf(SubtitleFile(srt.toString(), "tone.srt")), SubtitleFile(json.toString(), "tone.json"))
    }

    private fun act(s: ActivityScenario<MainActivity>, block: suspend ShareState.() -> Unit) {
        var done = false
        s.onActivity { a ->
            val share = MainActivity::class.java.getDeclaredField("share").apply { isAccessible = true }.get(a) as ShareState
            // done flips only after block returns, so until waits for the whole suspend call run
            // on the activity's lifecycleScope.
            a.lifecycleScope.launch { share.block(); done = true }
        }
        until { done }
    }

    @Test fun loginFromClipboardRejectsWrongCodeAndLogsOut() {
        serve()
        clip.setPrimaryClip(ClipData.newPlainText("", inviteMessage(code, url)))
        start()
        // The login field comes prefilled with the code parsed from the clipboard invite. A wrong
        // code must bring back the server's 401 message.
        compose.onNode(hasSetTextAction()).assertTextContains(code).performTextReplacement("WXYZ2345")
        tap("登录")
        wait("邀请码无效")
        compose.onNode(hasSetTextAction()).performTextReplacement(code)
        tap("登录")
        wait("已用 0.0 MB / 200.0 MB")
        assertTrue(shows("owner") && shows("还没有人分享课程"))
        menu(); tap("退出邀请码")
        wait("登录")
        // Logging out must remove the stored token, not just change the screen.
        assertNull(sharePrefs.getString("token", null))
    }

    @Test fun unknownTokenLogsOut() {
        serve()
        // commit() writes at once, before the app starts. With no shareServer extra, the request
        // has to reach the server stored here.
        sharePrefs.edit().putString("server", url).putString("token", "stale").commit()
        Host.start(Intent().putExtra("openHub", true))
        wait("请先登录")
        compose.onNodeWithText("登录").assertExists()
        assertNull(sharePrefs.getString("token", null))
    }

    @Test fun ownerUploadsIsRefusedOverQuotaAndDeletes() {
        serve(quota = 150_000)
        seed(lesson())
        Host.start(Intent().putExtra("shareServer", url).putExtra("inviteCode", code))
        tap("tone")
        until { shows("播放中") || shows("已暂停") }
        tap("课程库")
        wait("owner")
        menu(); tap("分享到课程库")
        compose.onNode(hasSetTextAction()).performTextReplacement("Lesson 1")
        tap("上传")
        wait("owner · 2 句 · 0:04 · 0.1 MB")
        until { !shows("课程名") }
        assertTrue(shows("已下载"))
        // The 150,000-byte quota lets the first upload of 100,000 bytes plus the small srt and
        // json through, shown as 0.1 MB. The second upload pushes usage past 150,000 and gets 413.
        menu(); tap("分享到课程库"); tap("上传")
        wait("超出空间配额")
        tap("取消")
        compose.onAllNodesWithContentDescription("更多").onFirst().performClick()
        tap("从课程库删除")
        wait("还没有人分享课程")
    }

    @Test fun inviteCopyResetAndSend() {
        serve()
        val s = start("inviteCode" to code)
        wait("owner")
        menu(); tap("邀请家人")
        compose.onNode(hasSetTextAction()).performTextInput("小王")
        tap("生成邀请码")
        wait("复制")
        tap("复制")
        val text = clip.primaryClip!!.getItemAt(0).text.toString()
        val first = codeFromText(text)!!
        assertEquals(inviteMessage(first, url), text)
        assertTrue(shows(first))
        compose.onNodeWithText("重新生成").performScrollTo().performClick()
        until { !shows(first) }
        compose.onNodeWithText("发送邀请").performScrollTo().performClick()
        var sent: Intent? = null
        // The started activity is a chooser whose EXTRA_INTENT carries the ACTION_SEND with the
        // invite text.
        s.onActivity { sent = shadowOf(it).nextStartedActivity }
        val send = sent!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val second = codeFromText(send.getStringExtra(Intent.EXTRA_TEXT))!!
        assertTrue(second != first && shows(second))
    }

    @Test fun debugHookUploadsThenInviteeDownloadsAndIsRefused() {
        serve()
        seed(lesson())
        // uploadEntry makes the app upload that library entry on start and log the result under
        // Share.
        var s = start("inviteCode" to code, "uploadEntry" to "tone.mp3")
        until { "upload tone.mp3: ok" in logs() }
        var invite = ""
        act(s) { invite = invite("小王")!!.code }
        // Stopping the host and clearing both preference files lets the next start sign in fresh
        // with the invitee's code.
        Host.stop()
        sharePrefs.edit().clear().commit()
        Host.app.getSharedPreferences("library", 0).edit().clear().commit()
        s = start("inviteCode" to invite, "downloadTitle" to "tone")
        until { "download tone: ok" in logs() }
        val mp3 = File(Host.app.filesDir, "media/tone/tone.mp3")
        // The downloaded mp3 must match the uploaded 100,000 bytes and sit in media/<title>/.
        assertArrayEquals(File(Host.app.cacheDir, "tone.mp3").readBytes(), mp3.readBytes())
        val entry = Host.app.library.entries.single()
        assertEquals(mp3.path, android.net.Uri.parse(entry.uri).path)
        assertEquals("tone.json", entry.sentences?.name)
        assertEquals(listOf("tone.srt"), entry.subtitles.map { it.name })
        wait("已下载")
        assertEquals(1, compose.onAllNodesWithContentDescription("更多").fetchSemanticsNodes().size)
        // Direct calls check the server's refusals: the invitee has canUpload false and does not
        // own the course.
        act(s) { upload(entry, "mine") }
        wait("没有上传权限")
        act(s) { delete(courses.single()) }
        wait("只能删除自己的课程")
    }

    @Test fun downloadKeepsFilesInsideTheCourseFolder() {
        serve()
        // The name holds a parent-directory step, and the server keeps file names as given.
        seed(lesson("../evil.mp3"))
        start("inviteCode" to code, "uploadEntry" to "../evil.mp3")
        until { "upload ../evil.mp3: ok" in logs() }
        Host.stop()
        Host.app.getSharedPreferences("library", 0).edit().clear().commit()
        // The share preferences are kept, so this start is still signed in as the owner; only the
        // library was cleared.
        start("downloadTitle" to "../evil")
        until { "download ../evil: Invalid file name: ../evil.mp3" in logs() }
        // Nothing may land outside media/<title>, and the failed download must add no library
        // entry.
        assertFalse(File(Host.app.filesDir, "media/evil.mp3").exists())
        assertTrue(Host.app.library.entries.isEmpty())
    }

    private fun logs() = ShadowLog.getLogsForTag("Share").map { it.msg }
}
