package ch.bridania.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive

/** Loads the captured photo and lets the on-device AI read it for `personId`. A retake result, or any
 *  failure (reported as "not_found"), is passed on to `photoOutcome`. */
internal suspend fun cameraScan(
    photoFile: File,
    photo: MutableState<Bitmap?>, personId: MutableState<String?>,
    photoRead: MutableState<MonitorScan.Result?>, scope: CoroutineScope,
) {
    try {
        val bmp = MonitorScan.load(photoFile)
        // The photo is set before the AI read, so the preview still shows if the read throws.
        photo.value = bmp
        val res = AiScan.read(personId.value!!, bmp)
        photoRead.value = res
        if (res is MonitorScan.Result.Retake) photoOutcome(scope, personId, res.reason)
    } catch (e: Exception) {
        currentCoroutineContext().ensureActive()
        ErrorReport.report("Scan/read", e)
        // Any failure, including a failed load, becomes a "not_found" retake.
        photoRead.value = MonitorScan.Result.Retake("not_found")
        photoOutcome(scope, personId, "not_found")
    }
}
