/*
 * Saves a bitmap as a new image clip by writing it as a JPEG at quality 90 to a cache file and
 * passing that file's Uri to the repository; any exception from writing or saving becomes Failed.
 */
package com.calletor.klipsilo.viewmodel

import android.app.Application
import android.graphics.Bitmap
import android.net.Uri

import com.calletor.klipsilo.data.repository.SaveClipResult

import java.io.File
import java.io.FileOutputStream

internal class SaveBitmapAsClip(
    private val viewModel: ClipboardViewModel,
    private val bitmap: Bitmap,
) {
    suspend fun run(): SaveClipResult {
        val tempFile = File(viewModel.getApplication<Application>().cacheDir, "ocr_img_${System.currentTimeMillis()}.jpg")
        return try {
            FileOutputStream(tempFile).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
            viewModel.repository.saveNewClip(null, Uri.fromFile(tempFile), null, null)
        } catch (_: Exception) {
            SaveClipResult.Failed
        } finally {
            // This runs whether the save succeeded or threw, so the temporary copy is removed once
            // the repository call ends.
            tempFile.delete()
        }
    }
}
