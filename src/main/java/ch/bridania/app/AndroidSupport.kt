package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

// Mirrors the Android version floor received from the server and persists it.
object AndroidSupport {
    /** Floor and advisory values last received, kept across restarts. */
    var min by mutableStateOf(0)        // androidMin: 0 = no floor known
    var next: Int? by mutableStateOf(null)   // androidNext, advisory
    var nextAt: Long? by mutableStateOf(null) // androidNextAt

    private var prefs: SharedPreferences? = null

    fun load(ctx: Context) {
        val p = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
        prefs = p
        min = p.getInt("androidMin", 0)
        // A stored 0 means absent, since preferences can't hold null; non-positive values also
        // read as absent.
        next = p.getInt("androidNext", 0).takeIf { it > 0 }
        nextAt = p.getLong("androidNextAt", 0L).takeIf { it > 0 }
    }

    /** Mirrors the floor values from a body only when it carries them, so a
     *  body without the field keeps the last values. */
    fun learn(j: JSONObject) {
        if (!j.has("androidMin")) return
        // A non-numeric androidMin reads as 0, which removes the floor.
        min = j.optInt("androidMin", 0)
        // An explicit JSON null, a missing field or a non-positive value all clear the advisory.
        next = if (j.isNull("androidNext")) null else j.optInt("androidNext", 0).takeIf { it > 0 }
        nextAt = if (j.isNull("androidNextAt")) null else j.optLong("androidNextAt", 0L).takeIf { it > 0 }
        // Before load, prefs is null, so learned values change in memory but aren't saved.
        prefs?.edit()
            ?.putInt("androidMin", min)
            ?.putInt("androidNext", next ?: 0)
            ?.putLong("androidNextAt", nextAt ?: 0L)
            ?.apply()
    }

    /** This phone is below the floor. */
    val obsolete: Boolean get() = min > 0 && Build.VERSION.SDK_INT < min

    /** Not below the floor, but a coming floor above this phone is announced. */
    val onNotice: Boolean get() = !obsolete && next != null &&
        nextAt != null && Build.VERSION.SDK_INT < next!!

    /** Android version name of an API level, or the number itself when unknown. */
    fun name(api: Int): String = when (api) {
        // Levels outside the table fall back to the number, e.g. 20 gives "20".
        21 -> "5.0"; 22 -> "5.1"; 23 -> "6.0"; 24 -> "7.0"; 25 -> "7.1"
        26 -> "8.0"; 27 -> "8.1"; 28 -> "9"; 29 -> "10"; 30 -> "11"; 31 -> "12"
        32 -> "12L"; 33 -> "13"; 34 -> "14"; 35 -> "15"; 36 -> "16"; 37 -> "17"
        else -> api.toString()
    }

    val thisPhone: String get() = name(Build.VERSION.SDK_INT)
}
