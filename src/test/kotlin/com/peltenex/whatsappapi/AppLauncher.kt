/*
 * Starts GatewayStandIn, opens MainActivity, then, for the Home and Settings tabs, clicks each
 * one, prints every semantics text and saves a PNG of the drawn window under target/. Cleanup sits
 * in finally so that a failing screen still destroys the activity and stops the server.
 */
package com.peltenex.whatsappapi

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import com.peltenex.whatsappapi.ComposeSemantics.allTexts
import com.peltenex.whatsappapi.ComposeSemantics.click
import com.peltenex.whatsappapi.ComposeSemantics.openMain
import com.peltenex.whatsappapi.ComposeSemantics.settle
import gateway.GatewayStandIn
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/** The start: runs the app in Robolectric, its host here, with the gateway stand-in up. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppLauncher {

    @Test
    fun start() {
        GatewayStandIn.start()
        try {
            val root = openMain()
            val view = (root as View).rootView
            for (screen in listOf("Home", "Settings")) {
                click(root, screen)
                // Ten settles, each followed by a 50 ms real sleep, give work on other threads
                // time to post its results before the texts are read.
                repeat(10) { settle(); Thread.sleep(50) }
                println("== $screen ==")
                allTexts(root).forEach { println(it) }
                // The bitmap takes the root view's size, and the NATIVE graphics mode on the class
                // is what lets draw() fill it with real pixels.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                File("target/$screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("-> target/$screen.png")
            }
        } finally {
            ComposeSemantics.closeAll()
            GatewayStandIn.stop()
        }
    }
}
