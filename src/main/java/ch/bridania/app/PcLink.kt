package ch.bridania.app

import android.content.Context
import android.content.Intent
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
