/*
 * The start command (README): runs the app as Android would, in Robolectric, with the host's part
 * from Host. It launches MainActivity, with the link given as -Dlink delivered as shared
 * ACTION_SEND text as another app would, runs for -Dseconds, then writes a PNG screenshot of the
 * window to -Dshot and prints the status text. It is no test: the test run leaves it out.
 */
package com.altavo.stubs

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import com.altavo.app.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h860dp-xhdpi")
class AppStart {
    @Test fun start() {
        val app = RuntimeEnvironment.getApplication()
        Host.install(app)
        val link = System.getProperty("link").orEmpty()
        val intent = Intent(app, MainActivity::class.java).apply {
            if (link.isEmpty()) action = Intent.ACTION_MAIN
            else { action = Intent.ACTION_SEND; type = "text/plain"; putExtra(Intent.EXTRA_TEXT, link) }
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        Host.until((System.getProperty("seconds") ?: "30").toLong() * 1000) { false }
        val root = activity.window.decorView
        val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(shot))
        val file = File(System.getProperty("shot") ?: "target/screen.png").absoluteFile
        file.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: $file")
        println("status: ${activity.status.text}")
    }
}
