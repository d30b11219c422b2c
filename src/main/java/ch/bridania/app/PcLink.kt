package ch.bridania.app

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.codescanner.GmsBarcodeScannerOptions
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import org.json.JSONObject

/**
 * The PC link: the phone scans the QR shown on the PC page and claims its
 * one-use code for the phone's session.
 */
object PcLink {

    /** The PC page address. The opener's theme and language ride along so the
     *  page matches the app. */
    fun address(): String {
        val theme = if (C.light) "light" else "dark"
        // The theme is a bare query key, giving e.g. "/pc?dark&lang=en".
        return "${Server.base}/pc?$theme&lang=${appLocale().language}"
    }

    fun share(ctx: Context) {
        try {
            val intent = Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, address())
            // The chooser makes the user pick a target each time instead of using a default app.
            ctx.startActivity(Intent.createChooser(intent, t(R.string.pc_share_title)))
        } catch (e: Exception) {
            // Any failure while starting the share is reported, not thrown to the caller.
            ErrorReport.report("PC/share", e)
        }
    }

    /** The one-use code out of a scanned QR; anything that is not a PC page
     *  link gives null. */
    fun codeOf(raw: String?): String? = raw
        ?.let { Regex("""^https://[^/#?]+/pc#p=([A-Za-z0-9_-]{20,64})$""").find(it.trim()) }
        ?.groupValues?.get(1)

    /** Camera scanner. Hands the decoded code to [onCode]; a foreign QR or a
     *  failure becomes a toast, a cancel stays silent. */
    fun scan(ctx: Context, onCode: (String) -> Unit) {
        val opts = GmsBarcodeScannerOptions.Builder()
            .setBarcodeFormats(Barcode.FORMAT_QR_CODE).build()
        GmsBarcodeScanning.getClient(ctx, opts).startScan()
            .addOnSuccessListener { bc ->
                val code = codeOf(bc.rawValue)
                // Only a PC page link carrying a 20 to 64 character code reaches onCode.
                if (code != null) onCode(code) else toast(ctx, t(R.string.pc_not_ours))
            }
            .addOnFailureListener { e ->
                val code = (e as? MlKitException)?.errorCode
                // Every failure is reported, cancels included, before the toast choice below.
                ErrorReport.send(code?.let { "mlkit_$it" } ?: e.javaClass.simpleName, "PC/scan", "")
                when (scanFailure(code)) {
                    "cancel" -> {}
                    "wait" -> toast(ctx, t(R.string.pc_scanner_wait))
                    else -> toast(ctx, t(R.string.err_generic))
                }
            }
    }

    /** Claims the one-use code under [pid]. */
    suspend fun claim(pid: String, code: String) {
        Api.call("POST", "/v1/web/pair", JSONObject().put("code", code), pid)
    }
}

/**
 * The PC-interaction row: the **PC** button, which fills the width left over, and the small **QR scan**
 * icon beside it.
 */
@Composable
fun PcRow(onPc: () -> Unit, onQr: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().padding(vertical = 4.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // weight(1f) takes the width left after the 48dp QR box and the 10dp gap. Clip comes
        // before background and clickable so the fill and ripple keep the rounded corners.
        Row(
            Modifier.weight(1f).height(48.dp).clip(RoundedCornerShape(14.dp)).background(C.surface)
                .border(1.dp, C.voice.copy(alpha = 0.6f), RoundedCornerShape(14.dp)).clickable(onClick = onPc),
            horizontalArrangement = Arrangement.Center, verticalAlignment = Alignment.CenterVertically
        ) {
            // No content description, because the text label beside it already names the button.
            Icon(painterResource(R.drawable.ic_pc), null, Modifier.size(20.dp), tint = C.voice)
            Spacer(Modifier.width(8.dp))
            FitText(t(R.string.pc_button), C.ink, 15f, FontWeight.SemiBold)
        }
        // Matches the PC button's 48dp height and 14dp corners so both line up.
        Box(
            Modifier.size(48.dp).clip(RoundedCornerShape(14.dp)).background(C.voice).clickable(onClick = onQr),
            contentAlignment = Alignment.Center
        ) {
            // The icon is the box's only content, so it carries the description.
            Icon(painterResource(R.drawable.ic_qr), t(R.string.pc_scan), Modifier.size(22.dp), tint = Color.White)
        }
    }
}
