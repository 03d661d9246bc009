// Stand-in for ML Kit's com.google.mlkit.vision.text.latin.TextRecognizerOptions under Robolectric
// (see TextRecognition.kt): the default (Latin script) options.
package com.google.mlkit.vision.text.latin

import com.google.mlkit.vision.text.TextRecognizerOptionsInterface

class TextRecognizerOptions private constructor() : TextRecognizerOptionsInterface {
    companion object {
        @JvmField
        val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
