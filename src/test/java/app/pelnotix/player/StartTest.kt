/*
 * Checks that a started app shows the title, 课程库, the add-file button and the seeded tone.mp3
 * listed as tone.
 */
package app.pelnotix.player

import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class StartTest : UiCase() {
    @Test fun startShowsTheStoredLibrary() {
        seed(entry("tone.mp3"))
        Host.start()
        compose.onNodeWithText("TinyPlayer").assertExists()
        compose.onNodeWithText("课程库").assertExists()
        compose.onNodeWithContentDescription("添加文件").assertExists()
        compose.onNodeWithText("tone").assertExists()
    }
}
