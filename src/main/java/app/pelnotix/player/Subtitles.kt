package app.pelnotix.player

/**
 * 纯本地字幕解析 —— SRT / WebVTT，零依赖。
 *
 * 不碰系统字幕引擎,自己画：解析出时间戳列表,播放时钟每次回调里二分定位当前行,永远只显示「此刻」。
 *
 * 容错优先：本地字幕来源杂(崩坏的编码、漏 hour 的 mm:ss、字体标签、BOM),解析只认真的
 * cue、其它一律跳过,绝不因一处脏数据丢整份字幕。
 */
object Subtitles {

    private val EXT = setOf("srt", "vtt")

    fun isSubtitleName(name: String): Boolean =
        name.substringAfterLast('.', "").lowercase() in EXT

    /** 解析字幕全文。自动识别 SRT / WebVTT,结果按开始时间排序去重。 */
    fun parse(raw: String): List<Cue> {
        // Drops a leading BOM and turns CRLF and lone CR into LF, so every later check sees the
        // same line breaks.
        val text = raw.removePrefix("\uFEFF").replace("\r\n", "\n").replace('\r', '\n')
        val out = mutableListOf<Cue>()
        val lines = text.lines()
        var i = 0
        // A startMs of -1 means no cue is open, so text before the first timing line, such as a
        // WEBVTT header, is ignored by the else-if below.
        var startMs = -1L
        var endMs = -1L
        val body = StringBuilder()

        fun flush() {
            val t = body.toString().trim()
            // A cue is kept only when its start parsed, its end is strictly later and its text is
            // not empty; the state is reset in every case, so a timing line whose end fails to
            // parse silently drops its cue.
            if (startMs >= 0 && endMs > startMs && t.isNotEmpty()) out += Cue(startMs, endMs, t)
            body.setLength(0); startMs = -1L; endMs = -1L
        }

        while (i < lines.size) {
            val line = lines[i].trimEnd()
            if (line.contains("-->")) {
                // 时间行：收尾上一拍正文,开新拍
                flush()
                val parts = line.split("-->")
                // Each side is searched with find rather than matched whole, so trailing WebVTT
                // settings are ignored: "00:01.500 --> 00:04.000 align:start" gives 1500 and 4000.
                startMs = parseTime(parts[0]) ?: -1L
                endMs = parts.getOrNull(1)?.let(::parseTime) ?: -1L
            } else if (startMs >= 0) {
                when {
                    line.isBlank() -> {
                        // 空行作为正文里的空行保留,收拍时首尾空行随 trim 去掉
                        if (body.isNotEmpty()) body.append('\n')
                    }
                    // WEBVTT 头 / NOTE 块：startMs 还是 -1 时自然跳过；块内中途出现也只是多吃几行,
                    // 多为风格块,不影响主干
                    line.startsWith("NOTE") || line.startsWith("STYLE") -> flush()
                    // A digit-only line counts as a sequence number only when the next raw line
                    // holds an arrow; otherwise it is kept as text.
                    line.trim().all(Char::isDigit) && lines.getOrNull(i + 1)?.contains("-->") == true -> {
                        // 序号行(纯数字且紧跟时间行)：不进正文
                    }
                    else -> {
                        if (body.isNotEmpty()) body.append('\n')
                        body.append(clean(line))
                    }
                }
            }
            i++
        }
        flush()
        // indexAt and activeAt rely on this ascending order of startMs.
        if (out.size > 1) out.sortBy { it.startMs }
        // Rolling lines are stripped first, so cues that become identical only after stripping can
        // still be merged.
        return mergeDuplicates(stripRolling(out))
    }

    /** 短行循环：字幕常「累积滚动显示」——上一拍结尾行 == 这一拍开头行,这里剥掉,只留新词进度。 */
    private fun stripRolling(cues: List<Cue>): List<Cue> {
        val out = ArrayList<Cue>(cues.size)
        for (cue in cues) {
            val lines = cue.text.split('\n').filter(String::isNotBlank)
            // Blank lines are dropped and a line equal to the one before it collapses, so
            // "A\nA\nB" becomes "A\nB".
            val kept = lines.filterIndexed { idx, l -> idx == 0 || l != lines[idx - 1] }
            // 上一拍最后一行若在本拍第一行重复,也剥掉(完全满屏的滚动)
            val prevLast = out.lastOrNull()?.text?.substringAfterLast('\n')
            // The echo is dropped only when another line remains, so a cue is never emptied; if
            // the previous output ends in "B", then "B\nC" becomes "C".
            val noEcho = if (kept.size > 1 && kept.first() == prevLast) kept.drop(1) else kept
            out += cue.copy(text = noEcho.joinToString("\n"))
        }
        return out
    }

    /** 相邻同文且间隔不超过 200ms 的拍折叠成一拍。 */
    private fun mergeDuplicates(cues: List<Cue>): List<Cue> {
        val out = ArrayList<Cue>(cues.size)
        for (c in cues) {
            val last = out.lastOrNull()
            // Same text starting within 200ms of the last end extends that cue: an end of 5000 and
            // a next start of 5150 merge into one cue, keeping the later end.
            if (last != null && last.text == c.text && c.startMs <= last.endMs + 200) {
                out[out.lastIndex] = last.copy(endMs = maxOf(last.endMs, c.endMs))
            } else out += c
        }
        return out
    }

    /**
     * Hours are optional, the fraction may follow a dot or a comma, and it has 1 to 3 digits.
     */
    private val timeRe = Regex("""(?:(\d+):)?(\d{1,2}):(\d{2})[.,](\d{1,3})""")

    private fun parseTime(s: String): Long? {
        val m = timeRe.find(s.trim()) ?: return null
        val (hh, mm, ss, ms) = m.destructured
        val h = hh.toLongOrNull() ?: 0L
        // The fraction is padded on the right, so "01:02:03,4" gives ((1*60+2)*60+3)*1000+400 =
        // 3723400.
        return (((h * 60 + mm.toLong()) * 60 + ss.toLong()) * 1000) + ms.padEnd(3, '0').take(3).toLong()
    }

    /** 行内标签 <c>/<i> 与 {\an8} 这类定位标签全数剥掉,只留可见字。 */
    private val tagRe = Regex("<[^>]+>|\\{\\\\[^}]*\\}")
    /**
     * Tags are removed before entities are decoded, so text decoded from &lt; is not mistaken for
     * a tag.
     */
    private fun clean(line: String): String = tagRe.replace(line, "")
        .replace("&amp;", "&").replace("&lt;", "<").replace("&gt;", ">")
        .replace("&nbsp;", " ").replace("&#39;", "'").replace("&quot;", "\"")
        .removePrefix(">>").removePrefix("-").trim()

    /** 当前时间点该显示的字幕索引(二分),无则 -1。 */
    fun indexAt(cues: List<Cue>, ms: Long): Int {
        // Returns the last cue whose start is at or before ms, without checking its end: with
        // starts 0, 1000 and 3000, ms 2000 gives 1.
        var lo = 0; var hi = cues.size - 1; var ans = -1
        while (lo <= hi) {
            val m = (lo + hi) ushr 1
            if (cues[m].startMs <= ms) { ans = m; lo = m + 1 } else hi = m - 1
        }
        return ans
    }

    /**
     * 当前时刻应展示的**所有**字幕行 —— 两条 SRT 首尾
     * 重叠(A 的 endMs 晚于 B 的 startMs)时,渲染上必须双行并显。此处回看当前及前 6 条,
     * 收集所有命中区间(同文去重),按出现顺序返回,调用方一行一行画即可。
     */
    fun activeAt(cues: List<Cue>, ms: Long): List<String> {
        val i = indexAt(cues, ms)
        if (i < 0) return emptyList()
        val out = LinkedHashSet<String>()
        // Only the found cue and up to six before it are checked, and the set keeps the first copy
        // of any repeated text in order.
        for (k in maxOf(0, i - 6)..i) {
            if (cues[k].startMs <= ms && ms < cues[k].endMs) out += cues[k].text
        }
        return out.toList()
    }

    /** 从字幕文件名里猜语言标签,供 UI 显示(如 clip.zh-Hans.srt → 中文)。 */
    private val langSuffixRe = Regex("""\.([a-zA-Z]{2,3}(?:-[A-Za-z0-9]+)?)$""")
    fun languageLabel(fileName: String): String {
        val base = fileName.substringBeforeLast('.')
        // The tag is taken from the name without its last extension: "clip.zh-Hans.srt" gives
        // "zh-hans", which maps to 中文; unknown tags come back lowercased.
        val m = langSuffixRe.find(base) ?: return "字幕"
        return when (val tag = m.groupValues[1].lowercase()) {
            "zh", "zh-cn" -> "中文"
            "zh-tw" -> "繁體"
            "en" -> "English"
            "ja" -> "日本語"
            "ko" -> "한국어"
            else -> when {
                tag.startsWith("zh-hans") -> "中文"
                tag.startsWith("zh-hant") -> "繁體"
                tag.startsWith("en") -> "English"
                tag.startsWith("ja") -> "日本語"
                tag.startsWith("ko") -> "한국어"
                else -> tag
            }
        }
    }

    /**
     * 把同目录下同主干名的字幕关联到视频：
     * 去掉末扩展、去掉语言后缀(.zh/.en/…)、去掉 `.sentences`/`精确` 精修样式后缀，得到同一配对键。
     */
    fun pairingKey(fileName: String): String {
        // With no dot, the whole name is kept.
        var base = fileName.substringBeforeLast('.', fileName)   // 去字幕扩展
        base = langSuffixRe.replace(base, "")                    // 去语言后缀 .zh-Hans/.en/…
        base = base.removeSuffix(".sentences").removeSuffix(".精确")
        // "My_Clip.en.srt" and "My Clip.mp4" both give "myclip".
        return base.lowercase().replace(Regex("[\\s_\\-]+"), "") // 归一：去空格/下划/连字号
    }
}
