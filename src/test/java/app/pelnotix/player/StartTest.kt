package app.pelnotix.player

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun stop() = Host.stop()

    @Test fun startShowsTheStoredLibrary() {
        val entry = MediaEntry(Host.resourceFile("tone.mp3").toURI().toString(), "tone.mp3", "audio/mpeg", 4000, false)
        Host.app.getSharedPreferences("library", 0).edit().putString("entries", LibraryCodec.encode(listOf(entry))).commit()
        Host.start()
        compose.onNodeWithText("TinyPlayer").assertExists()
        compose.onNodeWithText("课程库").assertExists()
        compose.onNodeWithContentDescription("添加文件").assertExists()
        compose.onNodeWithText("tone").assertExists()
    }
}
