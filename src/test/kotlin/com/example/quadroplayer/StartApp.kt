package com.example.quadroplayer

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): runs the app from its launcher activity against the stand-in
 * backend, lets the first screen settle, saves a screenshot to target/start-screen.png and prints
 * the texts on screen. Not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television")
class StartApp : StandInTest() {

    @Test
    fun start() {
        val plan = System.getProperty("quadro.plan").orEmpty()
        if (plan.isNotBlank()) {
            backend.authorizeDevice(deviceId)
            backend.setPlan(plan)
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Two /home requests are taken as the sign that the first screen has loaded. The sleep,
        // the trivial waitUntil and the one-second advance only add settling time before the draw.
        waitUntil { backend.requests("/home").size >= 2 }
        Thread.sleep(500)
        waitUntil { true }
        advance(1_000)

        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/start-screen.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath} (${root.width}x${root.height})")
        println("Texts on screen:")
        printTexts(root)
        println("Requests at the stand-in: " + backend.requests.map { "${it.method} ${it.path}" }.distinct())
    }

    private fun printTexts(view: View) {
        // isShown is false when this view or any ancestor is not visible, so hidden subtrees print
        // nothing. Newlines become " / " to keep each text on one printed line.
        if (!view.isShown) return
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().replace("\n", " / "))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
