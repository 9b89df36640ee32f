package ru.belrelix.tenvault

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.view.ViewTreeObserver
import androidx.compose.ui.graphics.asAndroidBitmap
import androidx.compose.ui.test.captureToImage
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import java.io.File
import org.junit.Assume.assumeTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.LooperMode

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

    /** Robolectric's native graphics exist here for x86_64 only: there, a PNG of the screen too. */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @LooperMode(LooperMode.Mode.INSTRUMENTATION_TEST)
    @Config(shadows = [FrameCommitShadow::class])
    @Test fun screenshot() {
        assumeTrue(System.getProperty("os.arch") in setOf("amd64", "x86_64"))
        if (Looper.myLooper() == null) Looper.prepare()
        launch().use {
            ui.waitForIdle()
            val png = File("target/start.png")
            png.outputStream().use { ui.onRoot().captureToImage().asAndroidBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen: $png")
        }
    }
}

/** Native graphics commit no frames here: the frame-commit callback that captureToImage waits for runs at once. */
@Implements(ViewTreeObserver::class)
class FrameCommitShadow {
    @Implementation
    fun registerFrameCommitCallback(callback: Runnable) {
        Handler(Looper.getMainLooper()).post(callback)
    }
}
