package ch.bridania.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import java.util.Locale
import org.json.JSONObject

/** A string of the app's resources, formatted with [args] when there are any. */
fun t(id: Int, vararg args: Any): String =
    if (args.isEmpty()) Txt.res!!.getString(id) else Txt.res!!.getString(id, *args)

fun toast(ctx: Context, msg: String) = Toast.makeText(ctx, msg, Toast.LENGTH_LONG).show()

@JvmName("toastHere")
fun Context.toast(msg: String) = toast(this, msg)

/** The language the app's resources are shown in. */
fun appLocale(): Locale = Txt.res?.configuration?.locales?.get(0) ?: Locale.getDefault()

/** The text of a server error code (`err_<code>`), else the generic error. */
fun errorText(code: String): String {
    val id = Txt.res?.getIdentifier("err_$code", "string", "ch.bridania.app") ?: 0
    return t(if (id != 0) id else R.string.err_generic)
}

fun openInBrowser(ctx: Context, url: String) =
    ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))

/** The string at [key], or null when it is missing, JSON null or blank. */
fun JSONObject.optStr(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }

/** The terms text that is shown and accepted (recorded with the acceptance). */
fun discBody(): String =
    listOf(R.string.disc_body, R.string.disc_body2, R.string.disc_health_consent).joinToString("\n\n") { t(it) }

/** Asks the system to uninstall this app. */
fun uninstallSelf(ctx: Context) =
    ctx.startActivity(Intent(Intent.ACTION_DELETE, Uri.parse("package:" + ctx.packageName)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
