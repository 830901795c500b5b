/*
 * Shows the app's main screen once against real folders and reports what it drew. Both system
 * properties fall back to the working directory. It prints the title, the status and each row with
 * line breaks flattened to spaces. It then draws the window into a bitmap and writes it as a PNG.
 * The NATIVE graphics mode makes Robolectric render for real, so the picture shows actual drawing.
 */
package com.ixnora.subdb

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import subtitleservices.SubtitleServer
import java.io.File

/**
 * The app's start (see README): MainActivity on the folder -Dmedia, with the stand-in services over
 * -Dcatalogue. Prints the screen and saves it as target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Start {
    @Test
    fun start() {
        SubtitleServer(File(System.getProperty("catalogue", "."))).use { server ->
            useServices(server, mediaFolder = File(System.getProperty("media", ".")))
            val activity = launch()
            println("== ${activity.title}")
            println("status: " + activity.findViewById<TextView>(R.id.lblStatus).text)
            activity.rowTexts().forEach { println(it.replace("\n", " ")) }
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. The target folder must already
            // exist, or opening the output stream fails.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screen saved as target/start.png")
        }
    }
}
