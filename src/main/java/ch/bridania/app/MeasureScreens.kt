/*
 * Builds the screens and helpers for taking a measurement. They cover confirming a value that was
 * read or heard, waiting for MonitorScan to read a monitor photo, launching the camera after
 * asking for permission, and sharing the weight history as a PDF. PhotoScreen hands over to
 * ConfirmValues once values arrive, and otherwise uses the same MeasureColumn layout. The camera
 * lambda writes into a file the caller owns and only signals onTaken, leaving the reading to the
 * caller.
 */
package ch.bridania.app

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** What was heard or read, to check before saving: save, try again, or leave. */
@Composable
internal fun ConfirmValues(title: String, value: String, save: String, retry: String, busy: Boolean, onSave: () -> Unit,
                           onRetry: () -> Unit, onCancel: () -> Unit, top: @Composable () -> Unit = {}) {
    // Back acts like Cancel. The buttons are disabled while busy, so a save or retry can't start
    // twice.
    BackHandler(onBack = onCancel)
    MeasureColumn(title) {
        top()
        FitText(value, C.ink, 44f, FontWeight.Light, Modifier.padding(vertical = 20.dp))
        BigButton(save, enabled = !busy, onClick = onSave)
        BigButton(retry, C.surface2, C.ink, enabled = !busy, onClick = onRetry)
        TextButton(onCancel, enabled = !busy) { Text(t(R.string.cancel), color = C.muted) }
    }
}

@Composable
private fun MeasureColumn(title: String, content: @Composable () -> Unit) =
    Column(Modifier.fillMaxSize().padding(horizontal = 24.dp, vertical = 32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
        Text(title, color = C.ink, fontSize = 22.sp, fontWeight = FontWeight.Light, textAlign = TextAlign.Center)
        content()
    }

/** The monitor photo while the AI reads it, then its two values to check, or why to take it again. */
@Composable
internal fun PhotoScreen(photo: Bitmap?, read: MonitorScan.Result?, busy: Boolean, onRetake: () -> Unit, onClose: () -> Unit,
                         onSave: (MonitorScan.Result.Values) -> Unit) {
    val preview: @Composable () -> Unit = {
        photo?.let { Image(it.asImageBitmap(), null, Modifier.padding(top = 16.dp).height(200.dp).clip(RoundedCornerShape(16.dp))) }
    }
    // Once values arrive, the whole screen is handed to ConfirmValues with the photo in its top
    // slot; any other state, a null result included, stays on this screen.
    if (read is MonitorScan.Result.Values) return ConfirmValues(t(R.string.photo_check), t(R.string.reading_display, read.sys, read.dia),
        t(R.string.photo_save), t(R.string.retake), busy, { onSave(read) }, onRetake, onClose, preview)
    BackHandler(onBack = onClose)
    // why stays null until a Retake arrives, so the spinner shows both before and while the photo
    // is read.
    val why = (read as? MonitorScan.Result.Retake)?.reason
    MeasureColumn(t(if (why == null) R.string.photo_ai_title else R.string.photo_retake_title)) {
        preview()
        if (why == null) CircularProgressIndicator(Modifier.padding(24.dp), color = C.sys)
        else {
            // The reason becomes the string name photo_why_<reason>. getIdentifier returns 0 for
            // an unknown name, which falls back to photo_why_not_found. Txt.res must already be
            // set.
            val id = Txt.res!!.getIdentifier("photo_why_$why", "string", "ch.bridania.app")
            Text(t(if (id != 0) id else R.string.photo_why_not_found), color = C.alert, fontSize = 16.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 16.dp))
            Text(t(R.string.photo_tips), color = C.muted, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.padding(top = 6.dp, bottom = 16.dp))
            BigButton(t(R.string.retake), icon = R.drawable.ic_camera, onClick = onRetake)
            BigButton(t(R.string.cancel), C.surface2, C.ink, onClick = onClose)
        }
    }
}

/** Takes a picture into [file] (shared with the camera through the FileProvider), asking for the camera first;
 *  [onTaken] runs when one was taken. */
@Composable
internal fun rememberMonitorCamera(file: File, onTaken: () -> Unit): () -> Unit {
    val ctx = LocalContext.current
    // TakePicture reports true only when an image was written to the given uri.
    val camera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { if (it) onTaken() }
    val shoot = {
        try { camera.launch(FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file)) }
        catch (_: ActivityNotFoundException) { toast(ctx, t(R.string.no_camera)) }
    }
    // After a granted request the same shoot runs; a refusal only shows a toast.
    val ask = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) {
        if (it) shoot() else toast(ctx, t(R.string.camera_permission))
    }
    return {
        // Asks for CAMERA only when it isn't already granted.
        if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) shoot()
        else ask.launch(Manifest.permission.CAMERA)
    }
}

/** The weights as a line report, each day's last one from the first reading to today, sent to [app]. */
internal suspend fun shareWeightReport(ctx: Context, pid: String, app: ShareApp) {
    // An ApiException shows its own message as a toast; any other failure goes to ErrorReport and
    // shows a generic error.
    try {
        val ws = WeightRepo.list(pid)
        // toast returns Unit, so this shows the message and also ends the function.
        if (ws.isEmpty()) return toast(ctx, t(R.string.report_empty))
        // associate keeps the last pair for a repeated key, so a day with several weighings keeps
        // the later one in list order.
        val kg = ws.associate { Z.date(it.takenAt) to it.kg }
        // Covers every calendar day from the date of the list's first entry through today. For
        // example, a first reading on Monday and today being Wednesday give three days, and a
        // Tuesday without a weighing maps to null.
        val days = generateSequence(Z.date(ws.first().takenAt)) { it.plusDays(1) }.takeWhile { !it.isAfter(Z.today()) }
        // The PDF is built off the main thread. The lazy day sequence is only walked here, by
        // toList inside this block.
        val file = withContext(Dispatchers.IO) {
            buildMeasurePdf(ctx, "weight", t(R.string.weight_report_title), "kg", C.dia.toArgb(), C.sys.toArgb(), false,
                days.map { it to kg[it] }.toList(), ::kgText)
        }
        sharePdf(ctx, file, app, t(R.string.weight_report_title))
    } catch (e: ApiException) { toast(ctx, e.message ?: t(R.string.err_generic)) }
    catch (e: Exception) { ErrorReport.report("Weight/report", e); toast(ctx, t(R.string.err_generic)) }
}
