package com.pelderex.vespadiag

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import com.pelderex.vespadiag.ui.ActMain
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import standin.CanableStandIn
import java.io.File
import java.io.FileOutputStream

/**
 * Starts the app: ActMain under Robolectric (its host here), with the stand-in CANable and bike
 * plugged in, then saves a PNG of the screen (and of the dialog on top, if one shows) and prints
 * its path. Run by README's start command; not one of the tests CI runs.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h780dp-xhdpi")
class ActMainStart {
    @Test
    fun start() {
        CanableStandIn().plugIn(RuntimeEnvironment.getApplication())
        val activity = Robolectric.buildActivity(ActMain::class.java).setup().get()
        repeat(20) { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100)); Thread.sleep(20) }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(shot)
        root.draw(canvas)
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView?.let { dialog ->
            canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate(((root.width - dialog.width) / 2).toFloat(), ((root.height - dialog.height) / 2).toFloat())
            dialog.draw(canvas)
            canvas.restore()
        }
        val file = File(System.getProperty("screenshot", "target/actmain.png")).absoluteFile
        file.parentFile.mkdirs()
        FileOutputStream(file).use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("ActMain started; screenshot: $file")
    }
}
