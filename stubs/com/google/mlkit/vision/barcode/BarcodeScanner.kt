// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScanner under Robolectric (see
// BarcodeScanning.kt): the scanner's process and close.
package com.google.mlkit.vision.barcode

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.io.Closeable

interface BarcodeScanner : Closeable {
    fun process(image: InputImage): Task<List<Barcode>>

    override fun close()
}
