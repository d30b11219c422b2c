/*
 * Stores a local PIN as a salted PBKDF2 hash in private preferences and counts wrong attempts
 * against a wait deadline. set writes a fresh salt and hash and resets the counter. check enforces
 * the wait before hashing. clear removes all four keys.
 */
package ch.bridania.app

import android.content.Context
import android.content.SharedPreferences
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.PBEKeySpec

// PIN numerico LOCALE di apertura app. Solo l'hash PBKDF2-HMAC-SHA256 (+ sale) sta in
// SharedPreferences, mai il PIN in chiaro. Dopo 5 errori: backoff progressivo (30s, 1m, 2m, 4m, 8m, 16m cap).
object AppPin {
    private const val PREFS = "battito"
    const val LEN = 4

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * A PIN counts as set only when the hash key exists.
     */
    fun has(ctx: Context): Boolean = prefs(ctx).getString("pinHash", null) != null

    fun set(ctx: Context, pin: String) {
        // A new 16-byte salt on each set, so the same PIN stores a different hash.
        val salt = ByteArray(16).also { SecureRandom().nextBytes(it) }
        prefs(ctx).edit()
            .putString("pinSalt", hex(salt)).putString("pinHash", hash(pin, salt))
            .putInt("pinWrong", 0).putLong("pinWaitUntil", 0L).apply()
    }

    fun clear(ctx: Context) {
        prefs(ctx).edit().remove("pinHash").remove("pinSalt").remove("pinWrong").remove("pinWaitUntil").apply()
    }

    // Millisecondi di attesa rimasti (anti-brute-force); 0 = si può riprovare.
    fun waitMs(ctx: Context): Long =
        (prefs(ctx).getLong("pinWaitUntil", 0L) - System.currentTimeMillis()).coerceAtLeast(0L)

    fun check(ctx: Context, pin: String): Boolean {
        // While waiting, an attempt is rejected without hashing and is not counted.
        if (waitMs(ctx) > 0) return false
        val p = prefs(ctx)
        // With no salt stored, it returns false and the counter does not grow.
        val saltHex = p.getString("pinSalt", null) ?: return false
        val ok = MessageDigest.isEqual(hash(pin, unhex(saltHex)).toByteArray(), (p.getString("pinHash", "") ?: "").toByteArray())
        if (ok) { p.edit().putInt("pinWrong", 0).putLong("pinWaitUntil", 0L).apply(); return true }
        val n = p.getInt("pinWrong", 0) + 1
        // Example: n=5 gives 30000 shl 0 = 30 s, n=7 gives 30000 shl 2 = 120 s, and n≥10 is capped
        // at shl 5 = 960 s.
        val pen = if (n < 5) 0L else 30_000L shl (n - 5).coerceAtMost(5)
        // Below 5 failures the deadline is reset to 0, so waitMs returns 0.
        p.edit().putInt("pinWrong", n).putLong("pinWaitUntil", if (pen > 0) System.currentTimeMillis() + pen else 0L).apply()
        return false
    }

    private fun hash(pin: String, salt: ByteArray): String {
        // 120000 iterations and a 256-bit key give 64 hex characters.
        val spec = PBEKeySpec(pin.toCharArray(), salt, 120_000, 256)
        return hex(SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).encoded)
    }
    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }
    /**
     * The inverse of hex; it reads two hex digits per byte from an even-length string.
     */
    private fun unhex(s: String) = ByteArray(s.length / 2) { s.substring(it * 2, it * 2 + 2).toInt(16).toByte() }
}
