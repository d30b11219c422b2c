// Stands in for ML Kit's MlKitException (mlkit common): a failure with an ML Kit error code.
package com.google.mlkit.common

class MlKitException(message: String, val errorCode: Int) : Exception(message) {
    companion object {
        /** The user left the code scanner without a code. */
        const val CODE_SCANNER_CANCELLED = 201
    }
}
