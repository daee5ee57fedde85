/*
 * Renders the screen the launcher's start leaves: decorView is drawn at its laid-out size into an
 * ARGB bitmap and written as a full-quality PNG, then the title and the grid's names are printed.
 * NATIVE graphics mode is what makes Robolectric's Canvas put real pixels in the bitmap.
 */
package com.beldabex.animals.ringtone

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start example, not a test: `mvn -q test -Dtest=StartExample` does the launcher's part in
 * Robolectric, prints what MainActivity shows and saves a picture of it as app/target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartExample {
    @Test
    fun start() {
        Device.setUp()
        val main = Device.start()
        val screen = main.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // The path is relative to the directory the test runs in.
        File("target/start.png").outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Title: " + main.findViewById<TextView>(R.id.tv_title).text)
        println("Names: " + main.shownNames().joinToString())
        println("Picture: " + File("target/start.png").absolutePath)
    }
}
