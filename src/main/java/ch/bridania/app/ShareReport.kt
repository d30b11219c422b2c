package ch.bridania.app

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.core.content.FileProvider
import java.io.File

/** Sends the PDF [file] (in the cache) to [app]: its first installed package, else the system chooser. */
internal fun sharePdf(ctx: Context, file: File, app: ShareApp, subject: String) {
    val send = Intent(Intent.ACTION_SEND).setType("application/pdf")
        .putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(ctx, ctx.packageName + ".fileprovider", file))
        .putExtra(Intent.EXTRA_SUBJECT, subject).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    for (p in app.packages) try { ctx.startActivity(Intent(send).setPackage(p)); return } catch (_: ActivityNotFoundException) {}
    ctx.startActivity(Intent.createChooser(send, subject))
}

/** Asks where a report goes: Gmail or WhatsApp (the system chooser when the app is not on the phone). */
@Composable
internal fun ShareChoice(onDismiss: () -> Unit, onPick: (ShareApp) -> Unit) {
    AlertDialog(onDismissRequest = onDismiss, containerColor = C.surface,
        title = { Text(t(R.string.share_title), color = C.ink) },
        text = {
            Column {
                BigButton(t(R.string.share_mail_sub), C.mail, icon = R.drawable.ic_mail) { onPick(ShareApp.GMAIL) }
                BigButton(t(R.string.share_wa_sub), C.whatsApp, icon = R.drawable.ic_chat) { onPick(ShareApp.WHATSAPP) }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text(t(R.string.cancel)) } })
}
