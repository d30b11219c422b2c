package ch.bridania.app

import android.content.Context
import android.content.res.Resources

// A tiny holder for the app's resources so plain functions can read localized strings without a Composable.
object Txt {
    @Volatile var res: Resources? = null
    fun init(ctx: Context) { res = ctx.resources }
}
