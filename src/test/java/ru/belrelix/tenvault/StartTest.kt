/*
 * A fresh install opens on the create screen, which also offers to import an existing vault.
 */
package ru.belrelix.tenvault

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(HostRunner::class)
class StartTest {
    @get:Rule val ui = createEmptyComposeRule()

    @Test fun freshInstallShowsTheCreateScreen() {
        launch().use { ui.shows("Создать хранилище"); ui.shows("Уже есть хранилище") }
    }
}
