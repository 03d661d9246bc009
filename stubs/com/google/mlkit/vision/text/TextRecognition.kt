// Stand-in for ML Kit's com.google.mlkit.vision.text.TextRecognition under Robolectric, where ML
// Kit's on-device text model can't run: its recogniser writes the bitmap to a PNG and reads the
// text with Debian's tesseract (package tesseract-ocr).
package com.google.mlkit.vision.text

import android.graphics.Bitmap
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import java.io.File
import java.io.IOException

object TextRecognition {
    @JvmStatic
    fun getClient(options: TextRecognizerOptionsInterface): TextRecognizer = TesseractRecognizer
}

private object TesseractRecognizer : TextRecognizer {
    override fun process(image: InputImage): Task<Text> {
        val png = File.createTempFile("ocr", ".png")
        return try {
            png.outputStream().use { image.bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            val process = ProcessBuilder("tesseract", png.path, "stdout")
                .redirectError(ProcessBuilder.Redirect.DISCARD)
                .start()
            val out = process.inputStream.bufferedReader().use { it.readText() }
            val code = process.waitFor()
            if (code != 0) throw IOException("tesseract exited with $code")
            // tesseract ends a page with a form feed; ML Kit's text has lines joined by "\n".
            Tasks.forResult(Text(out.trimEnd('\u000C', '\n', ' ')))
        } catch (e: Exception) {
            Tasks.forException(e)
        } finally {
            png.delete()
        }
    }

    override fun close() {}
}
