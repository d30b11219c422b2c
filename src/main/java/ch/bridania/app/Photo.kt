package ch.bridania.app

import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Ends the photo screen: the picture file is deleted, its preview and read result cleared. */
internal fun closePhoto(photoFile: File, photo: MutableState<Bitmap?>, photoRead: MutableState<MonitorScan.Result?>, screen: MutableState<String>) {
    photoFile.delete()
    photo.value = null
    photoRead.value = null
    screen.value = "tabs"
}

/** Tells the server why a photo could not be read (the retake reason); a failed report is dropped. */
internal fun photoOutcome(scope: CoroutineScope, personId: MutableState<String?>, reason: String) {
    val pid = personId.value ?: return
    scope.launch {
        try { Api.call("POST", "/v1/scan/outcome", JSONObject().put("reason", reason), pid) } catch (_: Exception) {}
    }
}
