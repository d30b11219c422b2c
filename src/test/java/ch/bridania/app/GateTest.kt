/*
 * Tests the gate in front of the app: sign-up by invite code or Google, creating and entering the
 * PIN, relock after time in the background, the device-lock prompt, the terms, status notices, the
 * minimum Android version, a server move and a disabled app. start prepares StubServer through
 * Host.setUp, signs in unless told not to, and launches MainActivity for the test body. clean
 * resets the static state of StubServer, AppGate and UserNotice, which outlives a single test.
 */
package ch.bridania.app

import android.app.KeyguardManager
import android.content.Context
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Accounts
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h1400dp")
class GateTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)

    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    private fun waitFor(id: Int) = compose.waitUntil(15_000) { compose.shown(id) }
    private fun gone(id: Int) = compose.waitUntil(15_000) { !compose.shown(id) }
    /**
     * Taps each PIN character by its text, so a PIN may only use characters shown as keys.
     * waitForIdle lets the last tap settle.
     */
    private fun type(pin: String) { for (d in pin) compose.onNodeWithText(d.toString()).performClick(); compose.waitForIdle() }
    /**
     * Going through STARTED back to RESUMED makes the app's resume work run again, which the
     * status tests rely on.
     */
    private fun resume(sc: ActivityScenario<MainActivity>) { sc.moveToState(Lifecycle.State.STARTED); sc.moveToState(Lifecycle.State.RESUMED) }

    /** The stub server up; signed in (terms accepted, PIN set) unless [signIn] is false; [before] runs before the start. */
    private fun start(signIn: Boolean = true, before: (String?) -> Unit = {}, then: (ActivityScenario<MainActivity>) -> Unit) {
        Host.setUp(ctx)
        before(if (signIn) Host.signIn(ctx) else null)
        ActivityScenario.launch(MainActivity::class.java).use(then)
    }

    @After fun clean() { StubServer.reset(); AppGate.disabled = false; UserNotice.latest = null }

    @Test fun setupCodeSignsUpThenPinPermissionsAndTerms() = start(false) {
        compose.onNode(hasSetTextAction()).performTextInput(StubServer.inviteCode())
        compose.tap(R.string.activate)
        waitFor(R.string.pin_create_title)
        // The stored personId must name a person the server created from the invite code.
        assertTrue(StubServer.persons.containsKey(prefs.getString("personId", null)))
        // The PIN is entered twice. The repeat prompt must disappear before AppPin.check is asked.
        type("2580"); waitFor(R.string.pin_again); type("2580"); gone(R.string.pin_again)
        assertTrue(AppPin.check(ctx, "2580"))
        // Postponing permissions leads straight to the terms, not back to the permission screen.
        compose.tap(R.string.perm_later)
        waitFor(R.string.disc_title)
        assertFalse(compose.shown(R.string.perm_title))
    }

    @Test fun googleSignsUp() = start(false) {
        Accounts.google = "ann@example.com"
        compose.tap(R.string.google_sign_in)
        waitFor(R.string.pin_create_title)
        // The server person must carry the e-mail of the Google account.
        assertEquals("ann@example.com", StubServer.persons[prefs.getString("personId", null)]!!.email)
    }

    @Test fun wrongSetupCodeShowsServerError() = start(false) {
        compose.onNode(hasSetTextAction()).performTextInput("HINT-NOPE")
        compose.tap(R.string.activate)
        waitFor(R.string.err_not_found)
        // A rejected code must leave no personId behind.
        assertNull(prefs.getString("personId", null))
    }

    @Test fun pinUnlocksRelocksAfterTwoMinutesAndForgotSignsOut() = start { sc ->
        val pid = prefs.getString("personId", null)!!
        waitFor(R.string.pin_enter)
        // A wrong PIN shows pin_wrong; the right one removes the prompt.
        type("0000"); waitFor(R.string.pin_wrong)
        type(Host.PIN); gone(R.string.pin_enter)
        // CREATED sends the activity to the background. One minute away must not bring the PIN
        // back.
        sc.moveToState(Lifecycle.State.CREATED); ShadowSystemClock.advanceBy(Duration.ofMinutes(1)); sc.moveToState(Lifecycle.State.RESUMED)
        assertFalse(compose.shown(R.string.pin_enter))
        // Three more minutes in the background must ask for the PIN on return.
        sc.moveToState(Lifecycle.State.CREATED); ShadowSystemClock.advanceBy(Duration.ofMinutes(3)); sc.moveToState(Lifecycle.State.RESUMED)
        waitFor(R.string.pin_enter)
        compose.tap(R.string.pin_forgot)
        waitFor(R.string.welcome_title)
        assertNull(prefs.getString("personId", null))
        // "Forgot" also deletes the stored PIN.
        assertFalse(AppPin.has(ctx))
        assertNull(StubServer.persons.getValue(pid).key)   // signed out on the server too
    }

    /**
     * With a secure device the app shows its lock screen instead of the PIN. A successful
     * biometric session must remove that screen.
     */
    @Test fun phoneLockShowsLockScreenUntilPromptPasses() =
        start(before = { shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true) }) {
            waitFor(R.string.lock_text)
            assertFalse(compose.shown(R.string.pin_enter))
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            gone(R.string.lock_text)
        }

    @Test fun pinMismatchAndWaitAfterFiveWrong() {
        start(before = { AppPin.clear(ctx) }) {
            waitFor(R.string.pin_create_title)
            // Two different PINs show the mismatch message. The next pair starts again from the
            // first entry.
            type("1111"); waitFor(R.string.pin_again); type("2222"); waitFor(R.string.pin_mismatch)
            type(Host.PIN); waitFor(R.string.pin_again); type(Host.PIN); gone(R.string.pin_again)
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Four wrong PINs each show pin_wrong; the fifth starts a 30-second wait.
            repeat(4) { type("9999"); waitFor(R.string.pin_wrong) }
            type("9999")
            compose.waitUntil(15_000) { compose.shown(s(R.string.pin_wait, 30)) }
            // During the wait even the correct PIN fails.
            assertFalse(AppPin.check(ctx, Host.PIN))
        }
    }

    @Test fun termsUntilAcceptedThenReadAgainFromHome() {
        var pid: String? = null
        // Removing the acceptance both on the server and locally brings the terms back at start.
        Host.signedIn(compose, { pid = it; StubServer.persons[it]!!.notice = null; prefs.edit().remove("noticeAccepted").commit() }) { _, _ ->
            waitFor(R.string.disc_check)
            compose.tap(R.string.disc_check); compose.tap(R.string.disc_accept)
            waitFor(R.string.home_privacy_title)
            // The accepted version sent to the server is "43".
            assertEquals("43", StubServer.persons[pid]!!.notice!!.getString("version"))
            compose.onNodeWithText(s(R.string.home_privacy_title)).performScrollTo().performClick()
            waitFor(R.string.disc_title)
            // Reopened from home, the terms are for reading only: there is no accept button.
            assertFalse(compose.shown(R.string.disc_accept))
            compose.tap(R.string.close)
            waitFor(R.string.home_privacy_title)
        }
    }

    @Test fun noticeAskedAgainWhenServerHoldsNoAcceptance() =
        Host.signedIn(compose, { StubServer.persons[it]!!.notice = null }) { _, _ -> waitFor(R.string.disc_check) }

    @Test fun statusNoticeOnceOldAndroidAndServerMove() = start { sc ->
        val a = StubServer.listen(); val b = StubServer.listen()
        StubServer.home = a; StubServer.next = b
        StubServer.status.put("notice", JSONObject().put("id", "n1").put("title", "Maintenance").put("text", "Sunday"))
        resume(sc)
        compose.waitUntil(15_000) { UserNotice.latest != null }
        compose.waitForIdle()
        // While the PIN screen is up, the notice waits even though it has been fetched.
        assertFalse(compose.shown("Maintenance"))   // not over the PIN screen
        Host.unlock(compose)
        compose.waitUntil(15_000) { compose.shown("Maintenance") }
        // With a still answering, the base stays on a.
        assertEquals(a, Server.base)
        compose.tap(R.string.close)
        // a is stopped and stops naming itself home, and the status now demands Android 99.
        StubServer.home = null; StubServer.stop(a)
        StubServer.status.put("androidMin", 99)
        resume(sc)
        waitFor(R.string.old_title)
        // The app must move to b and show the old-Android screen. The notice already shown does
        // not return.
        assertEquals(b, Server.base)
        assertFalse(compose.shown("Maintenance"))
    }

    @Test fun disabledAppBlocks() {
        // Set before start so the first status check finds the app disabled.
        StubServer.appDisabled = true
        start(false) { sc ->
            waitFor(R.string.app_off_title)
            assertFalse(compose.shown(R.string.welcome_title))
            StubServer.appDisabled = false
            resume(sc)
            waitFor(R.string.welcome_title)
        }
    }

    @Test fun serverMovesOnlyToAServerNamingItself() {
        Host.setUp(ctx)
        val home = Server.base
        val at = StubServer.listen(); val alias = at.replace("127.0.0.1", "localhost")
        // A name other than the listening address is refused, even when the old server is gone,
        // until the server names it as next.
        assertFalse(Server.moveTo(alias))
        assertFalse(Server.moveTo(alias, oldGone = true))
        StubServer.next = alias
        assertTrue(Server.moveTo(alias, oldGone = true))
        // Moves to the listening address and back home both succeed; the listener is stopped
        // afterwards.
        assertTrue(Server.moveTo(at))
        assertTrue(Server.moveTo(home))
        StubServer.stop(at)
    }
}
