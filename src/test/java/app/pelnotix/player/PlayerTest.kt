/*
 * Robolectric tests that drive the player screen through UiCase helpers and check the results on
 * the Media3 player, on PositionStore and on the playback service. Rows are seeded, the host
 * activity is started, and then taps on labelled controls are made while `go` advances playback
 * time. The tests check that tapping a row starts playback, that the full-player controls act,
 * that positions are saved and resumed, and that removing the task stops the service only while
 * paused.
 */
package app.pelnotix.player

import android.view.SurfaceView
import androidx.core.view.allViews
import androidx.media3.common.Player
import org.junit.Test
import org.junit.Assert.*
import org.robolectric.Shadows.shadowOf

class PlayerTest : UiCase() {
    @Test fun tappedRowPlaysAndFullPlayerControlsAct() {
        val (a, b) = listOf(entry("a.mp3"), entry("b.mp3"))
        seed(a, b, entry("v.mp4").copy(mime = "video/mp4"))
        val scenario = Host.start()
        var surface: SurfaceView? = null
        // Looks up the first SurfaceView in the activity's window on the UI thread; null means no
        // video surface is attached.
        val picture = { scenario.onActivity { surface = it.window.decorView.allViews.filterIsInstance<SurfaceView>().firstOrNull() }; surface }
        tap("a")
        go(3200)
        assertTrue(shows("播放中") && player.currentPosition > 3000)
        expand("a")
        assertNull(picture())
        var at = player.currentPosition
        tap("前进10秒")
        // The 500 ms tolerance allows for playback moving on between reading the position and
        // seeking.
        assertEquals(at + 10_000.0, player.currentPosition.toDouble(), 500.0)
        at = player.currentPosition
        tap("后退10秒")
        assertEquals(at - 10_000.0, player.currentPosition.toDouble(), 500.0)
        tap("暂停")
        assertFalse(player.isPlaying)
        tap("播放")
        assertTrue(player.isPlaying)
        tap("下一个")
        assertEquals(b.uri, player.currentMediaItem?.mediaId)
        tap("下一个")
        // The second skip lands on the seeded mp4, so a SurfaceView now exists with holder
        // callbacks registered.
        val holder = shadowOf(picture()!!).fakeSurfaceHolder
        assertTrue(holder.callbacks.isNotEmpty())
        tap("上一个")
        // Stepping back to audio must remove the surface and also unregister its holder callbacks.
        assertTrue(picture() == null && holder.callbacks.isEmpty())
        tap("上一个")
        assertEquals(a.uri, player.currentMediaItem?.mediaId)
        tap("1.0x")
        // One tap on the speed label steps it from 1.0 to 1.25.
        assertEquals(1.25f, player.playbackParameters.speed)
        // Each label names the current repeat mode, and tapping it moves to the next one: OFF to
        // ALL, ALL to ONE, then ONE back to OFF.
        for ((label, mode) in listOf("循环：关" to Player.REPEAT_MODE_ALL, "循环：全部" to Player.REPEAT_MODE_ONE, "循环：单曲" to Player.REPEAT_MODE_OFF)) {
            tap(label)
            assertEquals(mode, player.repeatMode)
        }
        tap("随机：关")
        assertTrue(player.shuffleModeEnabled && shows("随机：开") && shows("1.25x"))
    }

    @Test fun positionIsSavedWhilePlayingAndOnPauseAndResumedNextTime() {
        val a = entry("a.mp3")
        seed(a)
        Host.start()
        val saved = { PositionStore(Host.app).get(a.uri) }
        tap("a")
        go(3500)
        // After 3500 ms of play the test expects about 3000 ms stored, not the live position.
        assertEquals(3000.0, saved().toDouble(), 400.0)
        go(1000)
        tap("暂停")
        val at = player.currentPosition
        // Pausing stores the exact current position.
        assertEquals(at.toDouble(), saved().toDouble(), 100.0)
        Host.stop()
        Host.start()
        tap("a")
        assertEquals(at.toDouble(), player.currentPosition.toDouble(), 300.0)
    }

    @Test fun nearlyFinishedOrBarelyStartedPositionsAreNotKept() {
        val store = PositionStore(Host.app)
        // Each case first saves 9000 of 20000 so that a dropped position reads 0, not the old
        // value. 5000 of 20000 is kept, 17000 (near the end) and 1000 (near the start) are
        // dropped, and 18000 with a zero duration is kept.
        for ((at, duration, kept) in listOf(Triple(5000L, 20_000L, 5000L), Triple(17_000L, 20_000L, 0L),
                Triple(1000L, 20_000L, 0L), Triple(18_000L, 0L, 18_000L))) {
            store.save("x", 9000, 20_000)
            store.save("x", at, duration)
            assertEquals(kept, store.get("x"))
        }
    }

    @Test fun removedTaskStopsTheServiceOnlyWhenNothingIsSetToPlay() {
        seed(entry("a.mp3"))
        Host.start()
        val service = Host.service!!.get()
        tap("a")
        service.onTaskRemoved(null)
        // While something is playing, removing the task leaves the service running.
        assertFalse(shadowOf(service).isStoppedBySelf)
        tap("暂停")
        service.onTaskRemoved(null)
        assertTrue(shadowOf(service).isStoppedBySelf)
    }
}
