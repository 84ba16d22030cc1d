/*
 * Renders one library row from its index: finds the entry, decides whether the player is on it,
 * and gives EntryRow a live or stored position plus remembered action handlers, then draws a
 * divider. Adding subtitles records the entry in the shared subtitleTarget state, then opens a
 * picker that accepts any file type.
 */
package app.pelnotix.player.ui

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import app.pelnotix.player.Library
import app.pelnotix.player.MediaEntry
import app.pelnotix.player.PlayerConnection
import app.pelnotix.player.PositionStore
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Content of one row in the library list: the entry itself followed by a divider.
 */
class LibraryEntryItem(
    private val items: List<MediaEntry>,
    private val player: PlayerConnection,
    private val positions: PositionStore,
    private val entries: SnapshotStateList<MediaEntry>,
    private val library: Library,
    private val subtitlePicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val subtitleTarget: MutableState<MediaEntry>,
    private val scope: CoroutineScope,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(itemScope: LazyItemScope, i: Int) {
        val entry = items[i]
        // An entry is current when its uri equals the player's current media id; only then are the
        // live isPlaying and position shown.
        val current = entry.uri == player.currentMediaId
        // onClick plays a copy of entries starting from this entry's index in that list, which is
        // -1 if the entry is absent.
        EntryRow(
            entry = entry,
            isCurrent = current,
            isPlaying = current && player.isPlaying,
            position = if (current) player.position else positions.get(entry.uri),
            onClick = remember(player, entries, entry) { { player.play(entries.toList(), entries.indexOf(entry)) } },
            onRemove = remember(library, entry, scope) { { scope.launch { library.remove(entry) } } },
            onAddSubtitles = remember(entry, subtitlePicker) {
                {
                    // This is set before launching, so the target is already known when the picked
                    // uris come back.
                    subtitleTarget.value = entry
                    subtitlePicker.launch(arrayOf("*/*"))
                }
            },
            onRemoveSubtitle = remember(library, entry) { { sub -> library.removeSubtitle(entry, sub) } },
        )
        HorizontalDivider()
    }
}
