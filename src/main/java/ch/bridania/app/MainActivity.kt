/*
 * Puts the app behind a lock and draws the app's screen under whichever lock overlay is current.
 * If phoneLocked reports true, the lock is a BiometricPrompt; otherwise it is a PIN from AppPin.
 * The flags locked, needPinSetup and pinAsk are Compose state, so the `when` in setContent
 * switches overlays as soon as they change. The lifecycle hooks drive the lock: onStop stamps the
 * time, onStart relocks after a long absence, and onResume asks to unlock. confirmOwner reuses the
 * same prompt for one-off confirmations, and a non-null askOk tells the shared callbacks which
 * kind of request is running.
 */
package ch.bridania.app

import android.content.Context
import android.os.Bundle
import android.provider.Settings
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsBottomHeight
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.windowInsetsTopHeight
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Density
import androidx.core.content.ContextCompat
import androidx.core.view.WindowCompat
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

class MainActivity : FragmentActivity() {

    /**
     * Starts true so nothing shows before a check. onCreate restores it from the saved bundle, and
     * onStart clears it when no lock method exists.
     */
    private var locked by mutableStateOf(true)
    private lateinit var prompt: BiometricPrompt

    /**
     * The success action of a running confirmOwner prompt. While it is set, both prompt callbacks
     * handle that request and leave the lock state alone.
     */
    private var askOk: (() -> Unit)? = null

    /**
     * When non-null, a PIN entry screen is drawn above everything else. Both its OK and Cancel
     * paths clear it.
     */
    private var pinAsk by mutableStateOf<(() -> Unit)?>(null)

    private var needPinSetup by mutableStateOf(false)

    /** Neither locked nor waiting for the new PIN (Compose state): what App() may show over its screen. */
    val unlocked: Boolean get() = !locked && !needPinSetup

    /**
     * A stored personId counts as signed in. forgotPin removes it, which turns lockAvailable
     * false.
     */
    private fun signedIn(): Boolean =
        getSharedPreferences("battito", Context.MODE_PRIVATE).getString("personId", null) != null

    /**
     * True only for a signed-in user with neither a phone lock nor an app PIN. That user is forced
     * to create a PIN before anything shows.
     */
    fun refreshPin() { needPinSetup = signedIn() && !phoneLocked(this) && !AppPin.has(this) }

    /**
     * Returns false only when no phone lock and no app PIN exist, so there is nothing to confirm
     * with. Otherwise it returns true, and onOk runs later and only on success. If authenticate
     * throws, askOk is dropped and onOk never runs.
     */
    fun confirmOwner(title: Int = R.string.email_prompt_title, onOk: () -> Unit): Boolean {
        if (!phoneLocked(this)) {
            if (!AppPin.has(this)) return false
            pinAsk = onOk
            return true
        }
        askOk = onOk
        try {
            prompt.authenticate(
                BiometricPrompt.PromptInfo.Builder()
                    .setTitle(t(title))
                    .setSubtitle(t(R.string.lock_prompt_sub))
                    .setAllowedAuthenticators(LOCK_AUTH)
                    .build()
            )
        } catch (e: Exception) { askOk = null; ErrorReport.report("Email/unlock", e) }
        return true
    }

    /**
     * A lock applies only to a signed-in user who has some way to prove ownership.
     */
    private fun lockAvailable(): Boolean =
        signedIn() && (phoneLocked(this) || AppPin.has(this))

    fun unlock(fromButton: Boolean = false) {
        if (!lockAvailable()) { locked = false; return }
        // Without a phone lock the PIN overlay in setContent does the unlocking, so there is
        // nothing to start here.
        if (!phoneLocked(this)) return
        if (fromButton) {

            // The button means the user wants to try again. The flags are reset and any prompt
            // still open is cancelled.
            dismissed = false; asking = false
            prompt.cancelAuthentication()

            // Show the prompt again after a short delay, once the cancelled one is gone
            window.decorView.postDelayed({
                // Cancelling fires onAuthenticationError, which sets asking false and dismissed
                // true. After 350 ms this check still passes and showPrompt ignores dismissed, so
                // the prompt reappears. It is skipped if a success unlocked in the meantime.
                if (locked && !asking) showPrompt()
            }, 350)
            return
        }
        // The automatic path from onResume will not reopen a prompt the user dismissed until
        // onStop or the button clears dismissed.
        if (!asking && !dismissed) showPrompt()
    }

    /**
     * Set by showPrompt and cleared by either callback, so only one unlock prompt is requested at
     * a time.
     */
    private var asking = false
    private var dismissed = false
    private fun showPrompt() {
        asking = true
        prompt.authenticate(
            BiometricPrompt.PromptInfo.Builder()
                .setTitle(t(R.string.lock_prompt_title))
                .setSubtitle(t(R.string.lock_prompt_sub))
                .setAllowedAuthenticators(LOCK_AUTH)
                .build()
        )
    }

    /**
     * elapsedRealtime at the last onStop, or 0 if the activity has never been hidden. It survives
     * recreation through the saved bundle.
     */
    private var hiddenAt = 0L
    override fun onStart() {
        super.onStart()
        // For example, hidden at 1,000,000 ms and started again at 1,130,000 ms gives 130,000,
        // which is more than 120,000, so the app relocks. The elapsedRealtime clock keeps counting
        // while the device sleeps.
        if (hiddenAt != 0L && android.os.SystemClock.elapsedRealtime() - hiddenAt > LOCK_AFTER_MS) {
            locked = true
        }
        if (locked && !lockAvailable()) locked = false
        refreshPin()
    }
    override fun onResume() { super.onResume(); if (locked) unlock() }
    override fun onStop() {
        super.onStop()
        hiddenAt = android.os.SystemClock.elapsedRealtime()
        // Lets the next return prompt automatically, even if the user dismissed the prompt this
        // time.
        dismissed = false
    }

    /**
     * Keeps the lock across recreation. forgotPin sets locked to false just before recreate, so
     * the new instance starts unlocked.
     */
    override fun onSaveInstanceState(outState: android.os.Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("locked", locked)
        outState.putLong("hiddenAt", hiddenAt)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            locked = savedInstanceState.getBoolean("locked", true)
            hiddenAt = savedInstanceState.getLong("hiddenAt", 0L)
        }

        Txt.init(this)
        Server.init(this)
        val prevCrash = Thread.getDefaultUncaughtExceptionHandler()
        val app = applicationContext
        // Store a crash record for the next start, then hand over to the previous handler. Set once
        // per application and holding it, so a recreated activity neither chains nor is held.
        if (crashApp !== app) Thread.setDefaultUncaughtExceptionHandler { t, e ->
            try {
                app.getSharedPreferences("battito", MODE_PRIVATE).edit()
                    .putString("pendingCrash", ErrorReport.crashRecord(e)).commit()
            } catch (_: Exception) { }
            // Runs the previous handler after the record is written, so the usual crash handling
            // still takes place.
            prevCrash?.uncaughtException(t, e)
        }
        crashApp = app
        prompt = BiometricPrompt(this, ContextCompat.getMainExecutor(this),
            object : BiometricPrompt.AuthenticationCallback() {
                // A confirmation only runs its callback. A plain unlock clears the lock and resets
                // the prompt flags.
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    val cb = askOk; askOk = null
                    if (cb != null) cb() else { asking = false; dismissed = false; locked = false }
                }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // Errors include a user cancel. A confirmation is simply dropped, while a
                    // failed unlock is marked dismissed so onResume will not reopen the prompt.
                    if (askOk != null) { askOk = null; return }
                    asking = false
                    dismissed = true
                }
            }
        )

        Reminders.stopCreditNotifications(this)
        Reminders.schedule(this)
        Alive.schedule(this)
        Unused.plan(this)

        ThemeChoice.load(this)

        // If the lookup throws, the device id is null.
        Api.device = (try {
            Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID)
        } catch (e: Exception) {
            null
        })
        setContent {

            // Read on each composition, so the colors follow ThemeChoice.value.
            C.light = ThemeChoice.value == "light"

            // Runs after every composition that applies, keeping the system bar colors in step
            // with the strips drawn below.
            SideEffect {
                window.statusBarColor = C.gradA.toArgb()

                window.navigationBarColor = C.surface.toArgb()
                WindowCompat.getInsetsController(window, window.decorView)
                    .apply {
                        isAppearanceLightStatusBars = false
                        isAppearanceLightNavigationBars = C.light
                    }
            }

            MaterialTheme(
                colorScheme = if (C.light) {
                    lightColorScheme(
                        primary = C.sys, onPrimary = Color.White,
                        background = C.bg, onBackground = C.ink,
                        surface = C.surface, onSurface = C.ink
                    )
                } else {
                    darkColorScheme(
                        primary = C.sys, onPrimary = Color.White,
                        background = C.bg, onBackground = C.ink,
                        surface = C.surface, onSurface = C.ink
                    )
                }
            ) {

                val base = LocalDensity.current
                // Everything is drawn at 90% of the system density
                CompositionLocalProvider(
                    LocalDensity provides Density(base.density * 0.9f, base.fontScale)
                ) {
                    // Colored strips sit behind the status and navigation bars, matching the
                    // window colors set in SideEffect.
                    Box(Modifier.fillMaxSize().background(C.bg)) {

                        Box(Modifier.fillMaxWidth().windowInsetsTopHeight(WindowInsets.statusBars).background(C.gradA))
                        Box(Modifier.align(Alignment.BottomCenter).fillMaxWidth().windowInsetsBottomHeight(WindowInsets.navigationBars).background(C.surface))
                    }

                    Box(Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.safeDrawing)) {
                        // App() is drawn first, and every overlay after it is drawn on top.
                        App()
                        // Only the first matching case is drawn. PIN creation takes precedence
                        // over unlocking, and the PIN entry screen is chosen over LockScreen when
                        // there is no phone lock but a PIN exists.
                        when {
                            needPinSetup -> PinScreen(
                                create = true,
                                title = t(R.string.pin_create_title),
                                onOk = { needPinSetup = false; locked = false }
                            )
                            locked && !phoneLocked(this@MainActivity) && AppPin.has(this@MainActivity) -> PinScreen(
                                create = false,
                                title = t(R.string.pin_enter),
                                onOk = { locked = false },
                                onForgot = { forgotPin() }
                            )
                            locked -> LockScreen { unlock(fromButton = true) }
                            else -> {}
                        }
                        // Drawn last, so the confirmation PIN screen covers even a lock overlay.
                        pinAsk?.let { cb ->
                            PinScreen(
                                create = false,
                                title = t(R.string.pin_enter),
                                onOk = { pinAsk = null; cb() },
                                onCancel = { pinAsk = null }
                            )
                        }
                    }
                }
            }
        }

        // Only API 31 and later holds the first frame back to keep the splash screen visible.
        if (android.os.Build.VERSION.SDK_INT >= 31) keepSplashFor(1000)
    }

    /**
     * Signs out on the server, ignoring errors, then clears the PIN and local sign-in. After
     * recreate, signedIn is false, so no lock applies.
     */
    private fun forgotPin() = lifecycleScope.launch {
        // Signed out on the server first (best effort): it forgets this phone's key, so no later sign-in links back.
        getSharedPreferences("battito", MODE_PRIVATE).getString("personId", null)?.let { pid ->
            try { Repo.signOut(pid) } catch (_: Exception) { }
        }
        AppPin.clear(this@MainActivity)
        getSharedPreferences("battito", MODE_PRIVATE).edit()
            .remove("personId").remove("googleEmail").apply()
        locked = false
        recreate()
    }

    // Holds back the first frame until [ms] have passed, so the splash screen stays visible
    private fun keepSplashFor(ms: Long) {
        val start = android.os.SystemClock.uptimeMillis()
        val content = findViewById<android.view.View>(android.R.id.content)
        content.viewTreeObserver.addOnPreDrawListener(
            object : android.view.ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Returning false cancels the frame. For example, with ms = 1000, a pre-draw
                    // at 400 ms is skipped. Once the time has passed, the listener removes itself
                    // so later frames are drawn normally.
                    return if (android.os.SystemClock.uptimeMillis() - start < ms) {
                        false
                    } else {
                        content.viewTreeObserver.removeOnPreDrawListener(this)
                        true
                    }
                }
            })
    }

    companion object {

        /**
         * Any of strong or weak biometrics, or the device PIN, pattern or password, can answer the
         * prompt.
         */
        private const val LOCK_AUTH =
            androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG or
            androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_WEAK or
            androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL

        /**
         * Two minutes hidden before onStart relocks.
         */
        private const val LOCK_AFTER_MS = 120_000L

        // The application whose crash handler is set.
        private var crashApp: Context? = null
    }
}
