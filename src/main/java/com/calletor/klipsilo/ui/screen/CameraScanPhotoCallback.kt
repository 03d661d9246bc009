/*
 * Turns the outcome of a still capture written to photoFile into the held review image. On success
 * the old bitmap is recycled and the file is decoded into the state. Both paths delete the file,
 * clear the capturing flag and show a toast on failure.
 */
package com.calletor.klipsilo.ui.screen

import android.content.Context
import android.graphics.Bitmap
import android.widget.Toast
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.compose.runtime.MutableState
import com.calletor.klipsilo.R
import java.io.File

/**
 * CameraX's still-capture write callback. Replaces the held review image with the
 * decoded photo, removes the temporary file and reports a failed capture.
 */
internal class CameraScanPhotoCallback(
    private val context: Context,
    private val photoFile: File,
    private val capturedBitmapState: MutableState<Bitmap?>,
    private val capturingState: MutableState<Boolean>,
) : ImageCapture.OnImageSavedCallback {
    override fun onImageSaved(output: ImageCapture.OutputFileResults) {
        capturedBitmapState.value?.recycle()
        val bitmap = decodeSampledWithFallback(context, photoFile.absolutePath, 4000)
        capturedBitmapState.value = bitmap
        photoFile.delete()
        // The capturing flag is cleared on both success and error, so another capture can start
        // afterwards.
        capturingState.value = false

        // A failed decode leaves the state null.
        if (bitmap == null) {
            Toast.makeText(
                context,
                context.getString(R.string.clip_save_failed),
                Toast.LENGTH_SHORT
            ).show()
        }
    }

    override fun onError(exception: ImageCaptureException) {
        photoFile.delete()
        capturingState.value = false
        Toast.makeText(
            context,
            context.getString(R.string.clip_save_failed),
            Toast.LENGTH_SHORT
        ).show()
    }
}
