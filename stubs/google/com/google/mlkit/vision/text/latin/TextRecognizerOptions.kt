// Stands in for ML Kit's Latin-script TextRecognizerOptions: the one default the app asks for.
package com.google.mlkit.vision.text.latin

class TextRecognizerOptions private constructor() {
    companion object {
        @JvmField val DEFAULT_OPTIONS = TextRecognizerOptions()
    }
}
