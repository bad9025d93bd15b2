/*
 * Waits until the UI is idle, then on the UI thread draws the window's decor view into a bitmap of
 * the same size and compresses it to PNG. NATIVE graphics mode lets Robolectric render real
 * pixels.
 */
package com.almebex.cobrocarga

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app (MainActivity under Robolectric) and saves what it shows to target/app.png.
 * Not part of the test run: `mvn test -Dtest=StartApp` (see README).
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @get:Rule val regla = createAndroidComposeRule<MainActivity>()

    @Test
    fun start() {
        regla.waitForIdle()
        regla.runOnUiThread {
            val vista = regla.activity.window.decorView
            val imagen = Bitmap.createBitmap(vista.width, vista.height, Bitmap.Config.ARGB_8888)
            vista.draw(Canvas(imagen))
            // PNG is lossless, so the quality argument is ignored; the relative path resolves
            // against the working directory.
            File("target/app.png").outputStream().use { imagen.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
        println("Saved target/app.png")
    }
}
