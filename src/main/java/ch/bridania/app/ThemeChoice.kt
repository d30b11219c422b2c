/*
 * Keeps the theme as observable Compose state, stored under the "theme" key; value reads dark
 * until load runs, then follows the stored choice.
 */
package ch.bridania.app

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

// Holds the live theme as Compose state, persisted in the app's SharedPreferences.
object ThemeChoice {
    var value by mutableStateOf("dark")

    fun load(ctx: Context) {
        // Anything but a stored "dark", including no stored entry, becomes light.
        value = if (ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).getString("theme", "light") == "dark") "dark" else "light"
    }

    fun set(ctx: Context, v: String) {
        value = v
        ctx.getSharedPreferences("battito", Context.MODE_PRIVATE).edit().putString("theme", v).apply()
    }
}
