package ru.belrelix.tenvault

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** The README's start command: MainActivity under Robolectric, printing what its screen shows. */
@RunWith(HostRunner::class)
class StartApp {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun start() {
        launch().use {
            ui.waitForIdle()
            println(ui.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
    }
}
