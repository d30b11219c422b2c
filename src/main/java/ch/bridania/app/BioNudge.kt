package ch.bridania.app

import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.biometric.BiometricManager

/** Lock/biometry prompt, asked again at most every [EVERY_MS] once postponed. */
object BioNudge {
    /**
     * 14 × 24 × 3,600,000 ms = 1,209,600,000 ms, about two weeks.
     */
    private const val EVERY_MS = 14L * 24 * 3600_000   // two weeks between two asks

    /** "lock" when the device has no secure lock, "bio" when biometrics are not enrolled,
     *  null otherwise or while the prompt is postponed. */
    fun what(ctx: Context): String? {
        val p = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
        // A missing key reads as 0, so a prompt that was never postponed is always checked.
        if (System.currentTimeMillis() < p.getLong("bioNudgeNext", 0)) return null
        val km = ctx.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager
        // The lock is checked first, so "lock" wins when both the lock and biometrics are missing.
        if (!km.isDeviceSecure) return "lock"
        // Only NONE_ENROLLED gives "bio". Missing hardware or any other status returns null, so
        // those devices are never nudged.
        if (BiometricManager.from(ctx).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) ==
            BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED
        ) return "bio"
        return null
    }

    fun later(ctx: Context) {
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).edit()
            .putLong("bioNudgeNext", System.currentTimeMillis() + EVERY_MS).apply()
    }

    /** Deep-links the system enrolment screen, falling back to general security settings. */
    fun open(ctx: Context, kind: String) {
        // ACTION_BIOMETRIC_ENROLL exists only from API 30. Older devices and the "lock" case go to
        // security settings.
        val intent = if (kind == "bio" && Build.VERSION.SDK_INT >= 30) {
            Intent(Settings.ACTION_BIOMETRIC_ENROLL).putExtra(
                Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                BiometricManager.Authenticators.BIOMETRIC_WEAK,
            )
        } else null
        try {
            ctx.startActivity(intent ?: Intent(Settings.ACTION_SECURITY_SETTINGS))
        } catch (ignored: Exception) {
            // This retries with general security settings. A second failure is only reported.
            try {
                ctx.startActivity(Intent(Settings.ACTION_SECURITY_SETTINGS))
            } catch (e: Exception) {
                ErrorReport.report("Lock/settings", e)
            }
        }
    }
}
