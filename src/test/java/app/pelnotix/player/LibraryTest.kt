package app.pelnotix.player

import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.*
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
abstract class UiCase {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = Host.stop()

    val player get() = Host.service!!.get().sessions.first().player

    fun u(name: String, text: String? = null): Uri = Uri.fromFile(
        if (text == null) Host.resourceFile("tone.mp3", name) else File(Host.app.cacheDir, name).apply { writeText(text) })

    fun entry(name: String, copied: Boolean = false, sentences: String? = null) =
        MediaEntry(u(name).toString(), name, "audio/mpeg", 0, copied,
            sentences = sentences?.let { SubtitleFile(u("s.json", it).toString(), "s.json") })

    fun seed(vararg e: MediaEntry) =
        Host.app.getSharedPreferences("library", 0).edit().putString("entries", LibraryCodec.encode(e.toList())).commit()

    fun go(ms: Long = 300) { Host.run(ms); compose.mainClock.advanceTimeBy(300) }

    fun until(done: () -> Boolean) = assertTrue(Host.runUntil { compose.mainClock.advanceTimeBy(20); done() })

    fun shows(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    fun tap(t: String) { compose.onAllNodes(hasText(t) or hasContentDescription(t))[0].performClick(); go(200) }

    fun expand(title: String) { compose.onAllNodesWithText(title).onLast().performClick(); go() }

    fun pick(scenario: ActivityScenario<MainActivity>, vararg uris: Uri) = scenario.onActivity {
        val clip = ClipData.newRawUri("", uris[0]).apply { uris.drop(1).forEach { u -> addItem(ClipData.Item(u)) } }
        shadowOf(it).receiveResult(shadowOf(it).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().apply { clipData = clip })
    }
}

class LibraryTest : UiCase() {
    @Test fun pickedFilesBecomeOneEntryThatIsKept() {
        val scenario = Host.start()
        tap("添加文件")
        pick(scenario, u("clip.zh.srt", ""), u("clip.sentences.json", "[]"), u("clip.mp3"))
        until { shows("字幕 1") }
        val kept = Library(Host.app).apply { runBlocking { load() } }.entries.single()
        assertEquals(listOf("clip.mp3", "clip.zh.srt", "clip.sentences.json"),
            listOf(kept.name, kept.subtitles.single().name, kept.sentences?.name))
    }

    @Test fun sharedFilesAreAddedAndTheFirstPlays() {
        Host.start(Intent(Intent.ACTION_SEND_MULTIPLE).putExtra(Intent.EXTRA_STREAM, arrayListOf(u("a.mp3"), u("b.mp3"))))
        until { player.isPlaying }
        go()
        val first = Host.app.library.entries[0]
        assertEquals(listOf("a.mp3", "b.mp3"), Host.app.library.entries.map { it.name })
        assertEquals(first.uri, player.currentMediaItem?.mediaId)
        assertTrue(first.copied && File(Uri.parse(first.uri).path!!).exists() && shows("播放中"))
    }

    @Test fun removingFromTheMenuDropsTheRowAndTheCopy() {
        val e = entry("gone.mp3", copied = true)
        seed(e)
        Host.start()
        tap("更多")
        tap("从列表移除")
        until { !File(Uri.parse(e.uri).path!!).exists() }
        compose.onNodeWithText("gone").assertDoesNotExist()
    }

    @Test fun sideFilesPairByNameElseWithTheCurrentEntryAndNothingIsAddedTwice() = runBlocking<Unit> {
        val lib = Library(Host.app)
        val (_, other) = lib.add(listOf(u("My_Clip.mp3"), u("other.mp3")), true, null)
        val again = lib.add(listOf(u("My Clip.en.srt", ""), u("notes.srt", ""), u("My_Clip.mp3")), true, other.uri)
        lib.add(listOf(u("stray.srt", ""), u("My Clip.en.srt", "")), true, null)
        assertEquals(emptyList<MediaEntry>(), again)
        assertEquals(listOf("My_Clip.mp3" to listOf("My Clip.en.srt"), "other.mp3" to listOf("notes.srt")),
            lib.entries.map { e -> e.name to e.subtitles.map { it.name } })
    }

    @Test fun downloadedCourseReplacesItsEntryAndPairsOnlyItsOwnFiles() = runBlocking<Unit> {
        val lib = Library(Host.app)
        val files = listOf("a.mp3", "a.zh.srt", "a.sentences.json", "x.srt").map { File(Host.app.cacheDir, it) }
        lib.add(listOf(u("x.mp3"), Uri.fromFile(files[0])), true, null)
        lib.registerDownloaded(Host.app.cacheDir, files)
        val a = lib.entries[1]
        assertEquals(listOf("x.mp3", "a.mp3"), lib.entries.map { it.name })
        assertEquals(listOf(true, listOf("a.zh.srt"), "a.sentences.json", emptyList<SubtitleFile>()),
            listOf(a.copied, a.subtitles.map { it.name }, a.sentences?.name, lib.entries[0].subtitles))
        lib.removeSubtitle(a, a.sentences!!)
        assertEquals(null to 1, lib.entries[1].let { it.sentences to it.subtitles.size })
    }
}
