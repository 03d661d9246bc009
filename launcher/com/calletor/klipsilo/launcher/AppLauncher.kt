// The README's start command: the host's part, and no more, of starting the app under Robolectric
// (its host here). It builds and resumes MainActivity, optionally with an ACTION_SEND intent as
// another app would send it, lets it settle, writes a PNG of the window and prints the texts on
// screen. Run through Maven (see README): -Dklipsilo.png=<out.png> [-Dklipsilo.share.text=<text> |
// -Dklipsilo.share.file=<path>] [-Dklipsilo.camera.image=<photo for the stand-in camera>].
package com.calletor.klipsilo.launcher

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.MimeTypeMap
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.MainActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
class AppLauncher {
    @Test
    fun start() {
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        System.getProperty("klipsilo.share.text")?.let {
            intent.setAction(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, it)
        }
        System.getProperty("klipsilo.share.file")?.let {
            val file = File(it).absoluteFile
            val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file.extension.lowercase())
            intent.setAction(Intent.ACTION_SEND).setType(mime ?: "application/octet-stream")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file))
        }
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // Settles: the main looper runs until the app's background work (Room, file I/O) is done.
        repeat(SETTLE_ROUNDS) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(SETTLE_PAUSE_MS)
        }
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888)
        window.draw(Canvas(bitmap))
        val png = File(System.getProperty("klipsilo.png", "target/klipsilo.png")).absoluteFile
        png.parentFile?.mkdirs()
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: $png")
        composeRoots(window).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode) }
    }

    private fun printTexts(node: SemanticsNode) {
        val texts = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
        texts.filter { it.isNotBlank() }.forEach { println("Text: $it") }
        node.children.forEach(::printTexts)
    }

    private fun composeRoots(view: View): List<ViewRootForTest> = when (view) {
        is ViewRootForTest -> listOf(view)
        is ViewGroup -> (0 until view.childCount).flatMap { composeRoots(view.getChildAt(it)) }
        else -> emptyList()
    }

    private companion object {
        const val SETTLE_ROUNDS = 20
        const val SETTLE_PAUSE_MS = 100L
    }
}
