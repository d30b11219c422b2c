// Stands in for ML Kit's Barcode (barcode common): the decoded text of a code.
package com.google.mlkit.vision.barcode.common

class Barcode(val rawValue: String?) {
    companion object {
        const val FORMAT_QR_CODE = 256
    }
}
