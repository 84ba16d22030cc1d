/*
 * Compose screens for the player, driven by a Library, a PlayerConnection and a ShareState. App
 * chooses between the course hub and LibraryScreen and polls the connection while playback runs.
 * LibraryScreen shows either the entry list with a MiniPlayer or the expanded FullPlayer. Picked
 * files go through AddUrisTask or AddSubtitlesTask into the Library, whose snapshot list drives
 * the rows. FullPlayer reads the connection's position, duration and modes on each recomposition,
 * and adds a SubtitlePanel (offsets kept per entry in PositionStore) and a PracticePanel (mode and
 * repeat count kept in PracticeSettings) when the entry has the files for them.
 */
package app.pelnotix.player.ui

import android.net.Uri
import android.view.SurfaceView
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.Player
import app.pelnotix.player.Cue
import app.pelnotix.player.Library
import app.pelnotix.player.MediaEntry
import app.pelnotix.player.PlayerConnection
import app.pelnotix.player.PositionStore
import app.pelnotix.player.PracticeMode
import app.pelnotix.player.PracticeSettings
import app.pelnotix.player.Sentences
import app.pelnotix.player.SubtitleFile
import app.pelnotix.player.Subtitles
import app.pelnotix.player.share.ShareState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Media, subtitles and sentence files for the add-files picker. */
private val PICK_TYPES = arrayOf("audio/*", "video/*", "application/x-subrip", "text/vtt", "application/json", "text/*")

/**
 * The speed button steps through these in order and wraps from the last back to the first.
 */
private val SPEEDS = listOf(0.75f, 1f, 1.25f, 1.5f)

/** m:ss; minutes are not wrapped into hours. */
internal fun formatMs(ms: Long): String {
    // Negative input clamps to 0, and integer division drops the milliseconds: 125_999 gives 125
    // s, shown as "2:05", and 3_725_000 gives "62:05".
    val s = ms.coerceAtLeast(0) / 1000
    return "%d:%02d".format(s / 60, s % 60)
}

/**
 * Uses the default Material 3 light or dark scheme, whichever the system setting asks for.
 */
@Composable
fun TinyPlayerTheme(content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = if (isSystemInDarkTheme()) darkColorScheme() else lightColorScheme(),
        content = content,
    )
}

@Composable
fun App(library: Library, connection: PlayerConnection, share: ShareState, openHub: Boolean) {
    // openHub only seeds the first value; after that, the saved flag keeps the hub open across
    // configuration changes.
    var hubOpen by rememberSaveable { mutableStateOf(openHub) }
    // The controller reports no position changes, so poll while playing.
    LaunchedEffect(connection.isPlaying) {
        // The effect restarts whenever isPlaying changes, and the loop checks it again on every
        // pass, so ticking stops within one 250 ms delay of a pause.
        while (connection.isPlaying) {
            connection.tick()
            delay(250)
        }
    }
    // The two screens replace each other, so LibraryScreen's remembered state, such as the
    // expanded flag, starts fresh when the hub closes.
    if (hubOpen) {
        CourseHub(library = library, connection = connection, share = share, onClose = { hubOpen = false })
    } else {
        LibraryScreen(library, connection, onOpenHub = { hubOpen = true })
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun LibraryScreen(library: Library, connection: PlayerConnection, onOpenHub: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so that one PositionStore serves the list rows and the subtitle panel for as long
    // as this screen stays composed.
    val positions = remember { PositionStore(context) }
    var expanded by rememberSaveable { mutableStateOf(false) }
    // The picker returns an empty list on cancel. The task runs in the screen's scope, so it is
    // cancelled if the screen leaves composition.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { AddUrisTask(library, uris, connection).run() }
    }
    // The row that asked for subtitles; the placeholder is replaced before the picker opens.
    val subtitleTarget = remember { mutableStateOf(MediaEntry("", "", "", 0, false)) }
    // The callback is registered once, so it reads the target through this state holder when the
    // result arrives, not at registration.
    val subtitlePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        if (uris.isNotEmpty()) scope.launch { AddSubtitlesTask(library, uris, subtitleTarget.value).run() }
    }
    // This is null when the playing item is not in the library, for instance after it was removed.
    // The mini player then has an empty title and FullPlayer gets no entry.
    val current = library.entries.firstOrNull { it.uri == connection.currentMediaId }
    Scaffold(
        topBar = {
            TopAppBar(
                title = AppFixedContent.appTitle,
                actions = {
                    TextButton(onClick = onOpenHub, content = AppFixedContent.hubButtonLabel)
                    IconButton(onClick = { picker.launch(PICK_TYPES) }, content = AppFixedContent.addFilesIcon)
                },
            )
        },
    ) { inner ->
        Column(Modifier.fillMaxSize().padding(inner)) {
            // When media is gone the list shows even if expanded is still true, and the full
            // player returns once media is back.
            if (expanded && connection.hasMedia) {
                FullPlayer(connection, current, positions, onCollapse = { expanded = false })
            } else {
                // One snapshot for count, keys and rows, so they always agree.
                val list = library.entries.toList()
                // Keys are entry uris. Library.add skips a uri that is already listed and
                // registerDownloaded replaces one in place, which keeps the keys unique as
                // LazyColumn requires.
                val keyAt = ItemKeyAt({ (it as MediaEntry).uri }, list)
                val row = LibraryEntryItem(
                    items = list,
                    player = connection,
                    positions = positions,
                    entries = library.entries,
                    library = library,
                    subtitlePicker = subtitlePicker,
                    subtitleTarget = subtitleTarget,
                    scope = scope,
                )
                // The weight lets the list take whatever height the mini player leaves.
                LazyColumn(Modifier.weight(1f)) {
                    items(
                        count = list.size,
                        key = { keyAt(it)!! },
                        contentType = ItemContentTypeAt(NullContentType, list),
                        // Called through its own type: the compiler's Function4 bridge for this
                        // class has the wrong signature.
                        itemContent = { i -> row(this, i) },
                    )
                    item(content = AppFixedContent.listEndSpacer)
                }
                if (connection.hasMedia) {
                    MiniPlayer(connection, current?.title.orEmpty(), onExpand = { expanded = true })
                }
            }
        }
    }
}

/**
 * One library row. The caller supplies the playing and position facts, and every action goes back
 * through the callbacks. Example: the current entry is paused at 30_000 ms of 125_000 with two
 * subtitles, so the supporting line reads "已暂停 · 0:30 / 2:05 · 字幕 2". A row that is not current
 * drops the state word, because listOfNotNull skips the null.
 */
@Composable
fun EntryRow(
    entry: MediaEntry,
    isCurrent: Boolean,
    isPlaying: Boolean,
    position: Long,
    onClick: () -> Unit,
    onRemove: () -> Unit,
    onAddSubtitles: () -> Unit,
    onRemoveSubtitle: (SubtitleFile) -> Unit,
) {
    var menu by remember { mutableStateOf(false) }
    val state = when {
        !isCurrent -> null
        isPlaying -> "播放中"
        else -> "已暂停"
    }
    // A duration of 0 means the length is unknown, since Library.durationOf falls back to 0. Only
    // the position is shown then.
    val time = if (entry.durationMs > 0) "${formatMs(position)} / ${formatMs(entry.durationMs)}" else formatMs(position)
    // Only subtitle files count here. An attached sentences file does not raise the number.
    val subs = if (entry.subtitles.isNotEmpty()) "字幕 ${entry.subtitles.size}" else null
    val supporting = listOfNotNull(state, time, subs).joinToString(" · ")
    val titleColor = if (isCurrent) MaterialTheme.colorScheme.primary else Color.Unspecified
    ListItem(
        modifier = Modifier.clickable(onClick = onClick),
        headlineContent = { Text(entry.title, color = titleColor, maxLines = 1, overflow = TextOverflow.Ellipsis) },
        supportingContent = { Text(supporting) },
        trailingContent = {
            // The Box anchors the menu to the button.
            Box {
                IconButton(onClick = { menu = true }, content = AppFixedContent.entryMenuIcon)
                DropdownMenu(expanded = menu, onDismissRequest = { menu = false }) {
                    DropdownMenuItem(
                        text = AppFixedContent.addSubtitlesLabel,
                        leadingIcon = AppFixedContent.addSubtitlesIcon,
                        onClick = { menu = false; onAddSubtitles() },
                    )
                    // Sentences and subtitles both leave through onRemoveSubtitle.
                    // Library.removeSubtitle clears sentences when the file equals them and
                    // otherwise drops it from the subtitle list.
                    entry.sentences?.let { file ->
                        DropdownMenuItem(
                            text = AppFixedContent.removeSentencesLabel,
                            onClick = { menu = false; onRemoveSubtitle(file) },
                        )
                    }
                    // One removal item per attached subtitle, labelled with its file name.
                    for (sub in entry.subtitles) {
                        DropdownMenuItem(
                            text = { Text("移除字幕：${sub.name}") },
                            leadingIcon = AppFixedContent.deleteIcon,
                            onClick = { menu = false; onRemoveSubtitle(sub) },
                        )
                    }
                    DropdownMenuItem(
                        text = AppFixedContent.removeEntryLabel,
                        leadingIcon = AppFixedContent.deleteIcon,
                        onClick = { menu = false; onRemove() },
                    )
                }
            }
        },
    )
}

/** Play/pause as a word, since there is no icon for it. */
@Composable
private fun PlayPauseButton(connection: PlayerConnection) {
    // The label follows connection.isPlaying, so it switches once the connection reports the new
    // state.
    val label = if (connection.isPlaying) "暂停" else "播放"
    IconButton(onClick = { connection.togglePlay() }) { Text(label) }
}

/** A small text button with the given label. */
@Composable
private fun SmallButton(label: String, enabled: Boolean = true, onClick: () -> Unit) {
    TextButton(onClick = onClick, enabled = enabled) { Text(label) }
}

/**
 * The whole row expands the player. Its buttons handle their own clicks, so tapping one does not
 * also expand.
 */
@Composable
private fun MiniPlayer(connection: PlayerConnection, title: String, onExpand: () -> Unit) {
    Surface(tonalElevation = 3.dp) {
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onExpand).padding(start = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(title, Modifier.weight(1f), maxLines = 1, overflow = TextOverflow.Ellipsis)
            PlayPauseButton(connection)
            // Seeks 10_000 ms back from the current position.
            IconButton(onClick = { connection.seekBy(-10_000) }, content = AppFixedContent.replayIcon)
            IconButton(onClick = { connection.next() }, content = AppFixedContent.skipNextIcon)
        }
    }
}

@Composable
private fun FullPlayer(
    connection: PlayerConnection,
    entry: MediaEntry?,
    positions: PositionStore,
    onCollapse: () -> Unit,
) {
    // Set while the thumb is dragged; the seek happens on release.
    var drag by remember { mutableStateOf<Float?>(null) }
    // The duration is read once per recomposition, so the slider, its range and the end label all
    // use the same value.
    val duration = connection.duration
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onCollapse, content = AppFixedContent.collapseIcon)
            Text(entry?.title.orEmpty(), style = MaterialTheme.typography.titleMedium, maxLines = 2)
        }
        // A video entry shows its picture; the controller lets go of the view when it leaves.
        if (entry?.isVideo == true) {
            // With a null controller no surface gets attached or cleared, and the view stays
            // blank.
            val controller = connection.controller
            AndroidView(
                factory = { SurfaceView(it) },
                modifier = Modifier.fillMaxWidth().aspectRatio(16f / 9f),
                onRelease = { controller?.clearVideoSurfaceView(it) },
                update = { controller?.setVideoSurfaceView(it) },
            )
        }
        // The value is held to the duration so a position past it stays inside the range. The
        // range's upper end is at least 1, so with duration 0 it is 0f..1f and the slider is
        // disabled.
        Slider(
            value = drag ?: connection.position.coerceAtMost(duration).toFloat(),
            onValueChange = { drag = it },
            onValueChangeFinished = {
                drag?.let { connection.seekTo(it.toLong()) }
                drag = null
            },
            valueRange = 0f..duration.coerceAtLeast(1).toFloat(),
            enabled = duration > 0,
        )
        Row(Modifier.fillMaxWidth()) {
            // While the thumb is dragged, the label follows it instead of the last playback
            // position.
            Text(formatMs(drag?.toLong() ?: connection.position), style = MaterialTheme.typography.labelMedium)
            Spacer(Modifier.weight(1f))
            Text(formatMs(duration), style = MaterialTheme.typography.labelMedium)
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = { connection.previous() }, content = AppFixedContent.largeSkipPreviousIcon)
            IconButton(onClick = { connection.seekBy(-10_000) }, content = AppFixedContent.largeReplayIcon)
            PlayPauseButton(connection)
            IconButton(onClick = { connection.seekBy(10_000) }, content = AppFixedContent.largeForwardIcon)
            IconButton(onClick = { connection.next() }, content = AppFixedContent.largeSkipNextIcon)
        }
        // Any mode other than ALL or ONE is shown as off.
        val repeat = when (connection.repeatMode) {
            Player.REPEAT_MODE_ALL -> "循环：全部"
            Player.REPEAT_MODE_ONE -> "循环：单曲"
            else -> "循环：关"
        }
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
            // The next larger listed speed is chosen, and the 0.01 margin absorbs float error.
            // Example: 1.0 goes to 1.25, while 1.5 has nothing larger and wraps to 0.75.
            SmallButton("${connection.speed}x") {
                connection.changeSpeed(SPEEDS.firstOrNull { it > connection.speed + 0.01f } ?: SPEEDS.first())
            }
            SmallButton(repeat) { connection.cycleRepeat() }
            SmallButton(if (connection.shuffle) "随机：开" else "随机：关") { connection.toggleShuffle() }
        }
        // The guard matters because SubtitlePanel falls back to subtitles.first(), which throws on
        // an empty list.
        if (entry != null && entry.subtitles.isNotEmpty()) SubtitlePanel(entry, connection, positions)
        entry?.sentences?.let { PracticePanel(it, connection) }
    }
}

/**
 * Keyed on entry.uri, the chosen index and the offset reset when the player moves to another
 * entry.
 */
@Composable
private fun SubtitlePanel(entry: MediaEntry, connection: PlayerConnection, positions: PositionStore) {
    val context = LocalContext.current
    var chosen by remember(entry.uri) { mutableIntStateOf(0) }
    // If the chosen index no longer exists, for example after a subtitle was removed, the first
    // subtitle is shown instead.
    val sub = entry.subtitles.getOrElse(chosen) { entry.subtitles.first() }
    // The file reloads only when the chosen uri changes. A failed read or a null stream gives no
    // cues, so no lines show.
    val cues by produceState(emptyList<Cue>(), sub.uri) {
        value = withContext(Dispatchers.IO) {
            runCatching {
                context.contentResolver.openInputStream(Uri.parse(sub.uri))?.use {
                    Subtitles.parse(it.bufferedReader().readText())
                }
            }.getOrNull().orEmpty()
        }
    }
    // Positive offset shows the subtitles later.
    var offset by remember(entry.uri) { mutableLongStateOf(positions.subtitleOffset(entry.uri)) }
    Row(verticalAlignment = Alignment.CenterVertically) {
        entry.subtitles.forEachIndexed { i, file ->
            val label = Subtitles.languageLabel(file.name)
            FilterChip(
                selected = file == sub,
                onClick = { chosen = i },
                label = { Text(label) },
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
    // A positive offset moves the lookup earlier. With offset 500 at position 10_500, the cues
    // active at 10_000 show.
    for (line in Subtitles.activeAt(cues, connection.position - offset)) {
        Text(line, style = MaterialTheme.typography.titleMedium)
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        SmallButton("-0.5s") {
            // Each step is 500 ms, and it is stored at once so the entry keeps it next time.
            offset -= 500
            positions.setSubtitleOffset(entry.uri, offset)
        }
        // Formatted with an explicit sign and one decimal: -1500 shows "-1.5s", and 0 shows
        // "+0.0s".
        Text("字幕偏移 %+.1fs".format(offset / 1000.0), style = MaterialTheme.typography.labelMedium)
        SmallButton("+0.5s") {
            offset += 500
            positions.setSubtitleOffset(entry.uri, offset)
        }
    }
}

/**
 * Chip order and labels. SKIP_ZH plays the parts not tagged "zh", and ZH_ONLY plays only those
 * that are.
 */
private val MODES = listOf(
    PracticeMode.ALL to "英文 + 中文",
    PracticeMode.SKIP_ZH to "英文",
    PracticeMode.ZH_ONLY to "中文",
)

/**
 * Shows the current sentence and its navigation, and edits the practice mode and repeat count.
 * Playback reads these choices, not this panel.
 */
@Composable
private fun PracticePanel(file: SubtitleFile, connection: PlayerConnection) {
    val context = LocalContext.current
    val sentences = remember(file) { SentenceLoader(file).load() }
    // An empty or unreadable sentences file shows nothing at all.
    if (sentences.isEmpty()) return
    // PlaybackService listens to these settings and follows them while playing.
    val settings = remember { PracticeSettings(context) }
    // Local copies drive the chips and the counter. Each change is also written to settings.
    var mode by remember { mutableStateOf(settings.mode) }
    var repeat by remember { mutableIntStateOf(settings.repeat) }
    val pos = connection.position
    // Between sentences, the last one started counts as current.
    val idx = Sentences.indexAt(sentences, pos).takeIf { it >= 0 } ?: sentences.indexOfLast { it.startMs <= pos }
    val sentence = sentences.getOrNull(idx)
    Text("句子 ${idx + 1} / ${sentences.size}", style = MaterialTheme.typography.labelMedium)
    sentence?.let {
        Text(it.en, style = MaterialTheme.typography.titleMedium)
        Text(it.zh, style = MaterialTheme.typography.bodyMedium)
    }
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly) {
        // The enabled flag keeps idx - 1 inside the list.
        OutlinedButton(
            onClick = { connection.seekTo(sentences[idx - 1].startMs) },
            enabled = idx > 0,
            content = AppFixedContent.previousSentenceLabel,
        )
        OutlinedButton(
            onClick = { sentence?.let { connection.seekTo(it.startMs) } },
            enabled = sentence != null,
            content = AppFixedContent.repeatSentenceLabel,
        )
        // At idx -1, idx + 1 is 0, so this jumps to the first sentence.
        OutlinedButton(
            onClick = { connection.seekTo(sentences[idx + 1].startMs) },
            enabled = idx + 1 < sentences.size,
            content = AppFixedContent.nextSentenceLabel,
        )
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        for ((m, label) in MODES) {
            FilterChip(
                selected = mode == m,
                onClick = { mode = m; settings.mode = m },
                label = { Text(label) },
                modifier = Modifier.padding(end = 8.dp),
            )
        }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The buttons keep the count within 1..9. At 9, "+" is disabled, and at 1, "-" is.
        SmallButton("-", enabled = repeat > 1) { repeat -= 1; settings.repeat = repeat }
        Text("重复 $repeat 次")
        SmallButton("+", enabled = repeat < 9) { repeat += 1; settings.repeat = repeat }
    }
}
