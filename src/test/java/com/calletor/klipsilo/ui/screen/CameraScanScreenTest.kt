/*
 * Drives CameraScanScreen under Robolectric with Compose test rules and a real ClipboardViewModel
 * on an in-memory database. Camera frames come from a PNG whose path is set in the
 * "klipsilo.camera.image" system property before the capture button is pressed. The tests then
 * wait for the screen's buttons and check the saved clips in the database. The screen's callbacks
 * are wired to the view model as the app wires them, so a button press ends in a saved clip that
 * clip() can poll for.
 */
package com.calletor.klipsilo.ui.screen

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipe
import androidx.test.core.app.ApplicationProvider
import com.calletor.klipsilo.R
import com.calletor.klipsilo.data.db.ClipboardItem
import com.calletor.klipsilo.data.db.ContentType
import com.calletor.klipsilo.data.db.SnipDatabase
import com.calletor.klipsilo.data.repository.ClipboardRepository
import com.calletor.klipsilo.viewmodel.ClipboardViewModel
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class CameraScanScreenTest {
    @get:Rule
    val rule = createAndroidComposeRule<ComponentActivity>()
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val db = SnipDatabase.createInMemory(app)
    /**
     * Saving runs on Dispatchers.IO, so results arrive asynchronously and are waited for, not read
     * right away.
     */
    private val viewModel = ClipboardViewModel(app, ClipboardRepository(db.clipboardItemDao(), app), ioDispatcher = Dispatchers.IO)

    @After
    fun clearCameraImage() {
        // Clearing the property keeps one test's camera image out of the next test.
        System.clearProperty("klipsilo.camera.image")
    }

    private fun str(id: Int) = app.getString(id)

    /**
     * Draws on a white canvas and saves a PNG; System.nanoTime in the name keeps each file
     * distinct.
     */
    private fun png(width: Int, height: Int, draw: Canvas.() -> Unit): String {
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
        Canvas(bitmap).draw()
        return File(app.cacheDir, "shot${System.nanoTime()}.png").apply {
            outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }.path
    }

    /**
     * Waits up to 30 s until a node with that text exists, since capture and analysis finish off
     * the UI thread.
     */
    private fun waitFor(text: String) = rule.waitUntil(30_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun clip(type: ContentType): ClipboardItem {
        // Polls the database and returns the first clip of the given type, waiting up to 10 s for
        // it to be saved.
        val found = { runBlocking { db.clipboardItemDao().getAll() }.firstOrNull { it.contentType == type } }
        rule.waitUntil(10_000) { found() != null }
        return found()!!
    }

    /** The camera routes, composed as AppRoot composes them, with the camera allowed. */
    private fun cameraScanner(mode: ScanMode) {
        // The permission is granted before composition, so the screen opens on the camera and not
        // on a request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        rule.setContent {
            CameraScanScreen(
                mode = mode,
                onBack = {},
                onTextResult = { viewModel.saveScannedText(it) },
                onImageResult = { bitmap, onSaved -> viewModel.saveImageBitmap(bitmap, onResult = onSaved) },
            )
        }
    }

    /**
     * The try-again button shows that the capture has finished and the image is shown.
     */
    private fun capture(image: String) {
        System.setProperty("klipsilo.camera.image", image)
        rule.onNodeWithText(str(R.string.scan_content)).performClick()
        waitFor(str(R.string.try_again))
    }

    @Test
    fun qrCaptureSavesTheCodeAsATextClip() {
        cameraScanner(ScanMode.QR)
        // Without a camera image the capture fails, says so, and can be taken again.
        rule.onNodeWithText(str(R.string.scan_content)).performClick()
        rule.waitForIdle()
        // With no image property, capture fails and a toast reports the failed save.
        assertEquals(str(R.string.clip_save_failed), ShadowToast.getTextOfLatestToast())
        capture(png(300, 300) {})
        rule.onNodeWithText(str(R.string.analyze)).performClick()
        // A blank white image gives the "no QR found" message; try again then returns to capture.
        waitFor(str(R.string.no_qr_found))
        rule.onNodeWithText(str(R.string.try_again)).performClick()

        val code = QRCodeWriter().encode("https://example.org/klip", BarcodeFormat.QR_CODE, 300, 300)
        capture(png(300, 300) {
            val black = Paint().apply { color = Color.BLACK }
            // Each set matrix bit becomes one black 1×1 px square.
            for (y in 0 until 300) for (x in 0 until 300) if (code[x, y]) drawRect(x.toFloat(), y.toFloat(), x + 1f, y + 1f, black)
        })
        rule.onNodeWithText(str(R.string.analyze)).performClick()
        waitFor("https://example.org/klip")
        rule.onNodeWithText(str(R.string.add_qr)).performClick()
        assertEquals("https://example.org/klip", clip(ContentType.TEXT).textContent)
    }

    @Test
    fun ocrCaptureSavesTheSelectedWordsAsATextClip() {
        cameraScanner(ScanMode.OCR)
        capture(png(800, 600) {
            val paint = Paint().apply { textSize = 80f; color = Color.BLACK; isAntiAlias = true }
            drawText("NOISE", 120f, 140f, paint)
            drawText("KLIP SILO", 120f, 400f, paint)
        })
        // The box starts inset by a tenth; its top edge is dragged down below the first line.
        rule.onNodeWithContentDescription(str(R.string.captured)).performTouchInput {
            // Moving from 10% to 45% of the height places the top edge below NOISE (baseline 140
            // of 600 px, about 23%) but above KLIP SILO (baseline 400, about 67%), so only the
            // second line is read.
            swipe(Offset(centerX, height * 0.1f), Offset(centerX, height * 0.45f))
        }
        rule.onNodeWithText(str(R.string.ocr_text)).performClick()
        waitFor(str(R.string.add_ocr))
        rule.onNodeWithText(str(R.string.add_ocr)).performClick()
        assertEquals("KLIP SILO", clip(ContentType.TEXT).textContent)
    }

    @Test
    fun storedImageSavesTheSelectionAsAnImageClip() {
        val path = png(400, 300) { drawCircle(200f, 150f, 100f, Paint().apply { color = Color.BLUE }) }
        // Giving a stored image path skips the camera, so no permission or capture step is needed.
        rule.setContent {
            CameraScanScreen(
                mode = ScanMode.OCR,
                onBack = {},
                onTextResult = { viewModel.saveScannedText(it) },
                onSelectionResult = { bitmap, onSaved -> viewModel.saveImageBitmap(bitmap, R.string.selection_saved, onSaved) },
                onTextOnlySave = { viewModel.saveScannedText(it, false) },
                onFullImageScan = { viewModel.saveScannedText(it) },
                tightForDocumentScan = false,
                path = path,
                guidedDocumentScan = true,
            )
        }
        waitFor(str(R.string.save_selection))
        // The whole image is selected; its left edge is dragged to the middle.
        rule.onNodeWithContentDescription(str(R.string.image)).performTouchInput {
            swipe(Offset(1f, centerY), Offset(centerX, centerY))
        }
        // Read before saving, the size label must match the saved bitmap: its width, and the full
        // 300 px height.
        val size = rule.onNodeWithText(str(R.string.width_label), substring = true).fetchSemanticsNode()
            .config[SemanticsProperties.Text].first().text
        rule.onNodeWithText(str(R.string.save_selection)).performClick()
        val saved = BitmapFactory.decodeFile(clip(ContentType.IMAGE).filePath)
        assertEquals("${str(R.string.width_label)}: ${saved.width}   ${str(R.string.height_label)}: 300", size)
        // Dragging the left edge to the centre keeps about half of 400 px; the range allows for
        // the node's scaling.
        assertTrue(saved.width in 150..230)
        // The save's outcome frees the buttons again.
        rule.onNodeWithText(str(R.string.save_selection)).assertIsEnabled()
    }

    @Test
    fun refusedCameraIsExplainedWithAWayToTheSettings() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        rule.setContent { CameraScanScreen(mode = ScanMode.QR, onBack = {}, onTextResult = {}) }
        rule.waitForIdle()
        val activity = rule.activity
        // Composition alone must trigger a request for exactly the camera permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.CAMERA), request.requestedPermissions.toList())
        // Answering the request with a denial makes the screen show its explanation.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        rule.onNodeWithText(str(R.string.camera_permission_needed)).assertExists()
        rule.onNodeWithText(str(R.string.open_settings)).performClick()
        // The settings button is expected to open this app's details page in system settings.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    }
}
