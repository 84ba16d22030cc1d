/*
 * Checks subtitles and sentence practice in two ways. The UI tests start the app through Host, use
 * UiCase's seed, tap, until and shows, and watch the screen and logs. The other tests call
 * Subtitles and Sentences directly. The JSON fixture feeds both the UI practice test and the
 * nextEvent table, so changing its times changes both.
 */
package app.pelnotix.player

import app.pelnotix.player.PracticeMode.*
import org.junit.Test
import org.junit.Assert.*
import org.robolectric.shadows.ShadowLog

/**
 * Sentences are listed out of start order (9000, 5000, 2000), and so are Hello's parts, so parse's
 * sorting is exercised. Bye alternates en, zh, en parts, while End has no zh text and no parts.
 */
private const val JSON = """[{"startMs":9000,"endMs":9500,"en":"End"},
{"startMs":5000,"endMs":8000,"en":"Bye","zh":"再见","parts":[{"startMs":5000,"endMs":6000,"lang":"en"},
{"startMs":6000,"endMs":7000,"lang":"zh"},{"startMs":7000,"endMs":7500,"lang":"en"}]},
{"startMs":2000,"endMs":4000,"en":"Hello","zh":"你好","parts":[{"startMs":2500,"endMs":3000,"lang":"en"},
{"startMs":2000,"endMs":2500,"lang":"en"}]}]"""

class PracticeTest : UiCase() {
    /**
     * Two SRT cues: a from 0 to 3 s and b from 3 to 6 s.
     */
    private fun srt(a: String, b: String) = "1\n00:00:00,000 --> 00:00:03,000\n$a\n\n2\n00:00:03,000 --> 00:00:06,000\n$b\n"

    @Test fun attachedSubtitlesFollowThePlayheadTheOffsetAndTheChoice() {
        seed(entry("v.mp3"))
        val scenario = Host.start()
        tap("更多")
        tap("添加字幕 / 句子标注 (srt / vtt / json)")
        pick(scenario, u("v.zh.srt", srt("一", "二")), u("v.en.srt", srt("one", "two")))
        until { shows("字幕 2") }
        tap("v")
        expand("v")
        until { shows("一") }
        until { shows("二") }
        tap("暂停")
        tap("+0.5s")
        tap("+0.5s")
        // The player was paused after 二 appeared, so the playhead is past 3 s. 一 showing again
        // means the +1.0 s offset moved the cues later.
        assertTrue(shows("一") && shows("字幕偏移 +1.0s"))
        tap("English")
        until { shows("one") }
        tap("收起")
        tap("更多")
        tap("移除字幕：v.en.srt")
        assertTrue(shows("字幕 1"))
    }

    @Test fun overlappingSubtitleCuesShowTogether() {
        val cues = Subtitles.parse("1\n00:00:01,000 --> 00:00:04,000\n甲\n\n2\n00:00:01,000 --> 00:00:03,000\n乙\n\n" +
            "3\n00:00:02,000 --> 00:00:05,000\n丙\n")
        // The cues are 甲 1–4 s, 乙 1–3 s and 丙 2–5 s. At 3500 乙 has ended, and at 4500 only 丙 is
        // left. Active cues keep their file order.
        assertEquals(listOf(listOf("甲", "乙"), listOf("甲", "乙", "丙"), listOf("甲", "丙"), listOf("丙")),
            listOf(1500L, 2500L, 3500L, 4500L).map { Subtitles.activeAt(cues, it) })
    }

    @Test fun practiceSkipsZhRepeatsAndSeeksBySentence() {
        seed(entry("s.mp3", sentences = JSON))
        Host.start()
        tap("s")
        expand("s")
        tap("英文")
        tap("+")
        until { ShadowLog.getLogsForTag("Practice").size >= 2 }
        // The regex drops the changing ": at …)" position text, leaving mode, repeat count and
        // seek target.
        assertEquals(listOf("SKIP_ZH repeat 2/2: -> 2000", "SKIP_ZH: -> 4000"),
            ShadowLog.getLogsForTag("Practice").take(2).map { it.msg.replace(Regex(": at .*\\)"), ":") })
        tap("暂停")
        for ((button, at, text) in listOf(Triple("重复本句", 2000L, "Hello"), Triple("下一句", 5000L, "Bye"), Triple("上一句", 2000L, "你好"))) {
            tap(button)
            assertEquals(at, player.currentPosition)
            assertTrue(shows(text))
        }
    }

    @Test fun parseSortsAndNextEventFollowsTheMode() {
        val s = Sentences.parse(JSON)
        assertEquals(listOf(2000L, 5000L, 9000L), s.map { it.startMs })
        // Each case maps (position, mode, repeat) to an event, read as (fire at, seek to, repeat).
        // At 2200 under SKIP_ZH, Hello's last en part ends at 3000, so at 3000 it jumps to the
        // sentence end, 4000. Under ZH_ONLY, Hello has no zh part, so the jump happens at once.
        // The nulls are ALL without repeat, End with no parts, and 4500, which lies between
        // sentences.
        val cases = listOf(
            Triple(2200L, SKIP_ZH, false) to PracticeEvent(3000, 4000),
            Triple(2200L, ZH_ONLY, false) to PracticeEvent(2200, 4000),
            Triple(5500L, SKIP_ZH, false) to PracticeEvent(6000, 7000),
            Triple(6500L, SKIP_ZH, false) to PracticeEvent(6500, 7000),
            Triple(7200L, SKIP_ZH, true) to PracticeEvent(7500, 5000, true),
            Triple(7800L, SKIP_ZH, true) to PracticeEvent(7800, 5000, true),
            Triple(7800L, SKIP_ZH, false) to PracticeEvent(7800, 8000),
            Triple(6500L, ZH_ONLY, false) to PracticeEvent(7000, 8000),
            Triple(5500L, ALL, true) to PracticeEvent(8000, 5000, true),
            Triple(5500L, ALL, false) to null,
            Triple(9200L, SKIP_ZH, false) to null,
            Triple(4500L, ALL, true) to null,
        )
        assertEquals(cases.map { it.second }, cases.map { (q) -> Sentences.nextEvent(s, q.first, q.second, q.third) })
    }
}
