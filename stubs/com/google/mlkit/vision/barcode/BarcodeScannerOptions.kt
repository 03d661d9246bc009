// Stand-in for ML Kit's com.google.mlkit.vision.barcode.BarcodeScannerOptions under Robolectric
// (see BarcodeScanning.kt): the default options, all formats.
package com.google.mlkit.vision.barcode

class BarcodeScannerOptions private constructor() {
    class Builder {
        fun build(): BarcodeScannerOptions = BarcodeScannerOptions()
    }
}
