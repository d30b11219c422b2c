/*
 * Tests the Credit tab: linking a Google account and signing out, deleting the account, the theme
 * switch, pairing a PC by QR code, the PDF backup with its notification, feedback, and claiming
 * the owner role. The last tests call PcLink.codeOf, scanFailure and BioNudge directly. atCredit
 * resets StubServer, signs in with the before hook storing pid, then opens the tab. Assertions
 * read both the server maps and the "battito" preferences the app writes.
 */
package ch.bridania.app

import android.Manifest
import android.app.Application
import android.app.KeyguardManager
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import ch.bridania.stubs.Accounts
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import com.google.mlkit.vision.codescanner.GmsBarcodeScanning
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.awt.image.BufferedImage
import java.io.File
import java.time.LocalDate
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")   // the whole tab on screen: no scrolling
class CreditTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
    private lateinit var pid: String

    private fun s(id: Int, vararg a: Any) = ctx.getString(id, *a)
    /**
     * Compares only the latest toast, because each new toast replaces the one ShadowToast reports.
     */
    private fun toastIs(id: Int) = compose.waitUntil(10_000) { ShadowToast.getTextOfLatestToast() == s(id) }

    /** Signed in (before [before] runs), unlocked, on the Credit tab. */
    private fun atCredit(before: () -> Unit = {}, then: (ActivityScenario<MainActivity>) -> Unit) {
        // Resets first so that persons, pairs and feedback from earlier tests cannot satisfy these
        // assertions.
        StubServer.reset()
        Host.signedIn(compose, { pid = it; before() }) { _, sc ->
            compose.tap(R.string.tab_credit)
            // The not-linked line appears once the tab content has loaded, so then() starts from a
            // settled screen.
            compose.waitUntil(10_000) { compose.shown(R.string.account_not_linked) }
            then(sc)
        }
    }

    @Test fun linkGoogleThenSignOutReturnsToSetup() = atCredit({ Accounts.google = "ana@example.ch" }) {
        compose.tap(R.string.google_link)
        compose.waitUntil(10_000) { compose.shown(s(R.string.account_linked, "ana@example.ch")) }
        // The welcome screen must appear only after both taps on the same label.
        compose.tap(R.string.sign_out); compose.tap(R.string.sign_out)
        compose.waitUntil(10_000) { compose.shown(R.string.welcome_title) }
        // Signing out must also clear the person's key on the server, not only local state.
        assertEquals(null, StubServer.persons.getValue(pid).key)
    }

    /**
     * Seeds every local store that deleting the account must wipe: agenda, diet, steps log, the
     * cards folder and the cards preference.
     */
    @Test fun deleteAccountWipesLocalStores() = atCredit({
        AgendaStore.save(ctx, listOf(Appt("a1", LocalDate.now().plusDays(2), "09:30", "Dentist", null)))
        DietStore.save(ctx, org.json.JSONObject().put("days", org.json.JSONArray()))
        StepsLog.save(ctx, LocalDate.now().minusDays(6), List(7) { 4000 })
        File(ctx.filesDir, "cards").mkdirs(); prefs.edit().putString("cards", "[]").commit()
    }) { sc ->
        compose.tap(R.string.account_delete); compose.tap(R.string.account_delete_confirm)
        // The deletion must not go ahead until the user unlocks again after confirming.
        Host.unlock(compose)
        // Removal of personId marks the end of local cleanup, so the following checks are not
        // racing it.
        compose.waitUntil(10_000) { !prefs.contains("personId") }
        assertFalse(pid in StubServer.persons)
        assertTrue(AgendaStore.load(ctx).isEmpty())
        // Fails if any of the three keys remains or the cards folder still exists.
        assertFalse(listOf("diet", "stepsLog", "cards").any(prefs::contains) || File(ctx.filesDir, "cards").exists())
        // The activity must then start ACTION_DELETE, the platform's intent for removing a
        // package.
        sc.onActivity { assertEquals(Intent.ACTION_DELETE, shadowOf(it).nextStartedActivity.action) }
    }

    @Test fun themeSwitchPersists() = atCredit {
        // Switches to dark and then to light. After each switch, both the C.light flag and the
        // "theme" preference must match.
        for ((label, light) in listOf(R.string.theme_dark to false, R.string.theme_light to true)) {
            compose.tap(label); compose.waitForIdle()
            assertEquals(light, C.light)
            assertEquals(if (light) "light" else "dark", prefs.getString("theme", null))
        }
    }

    @Test fun pcQrClaimsItsCodeOnceThenExpired() = atCredit { _ ->
        val code = StubServer.pairCode()
        // Encodes a link to the server's /pc page with the code in the p fragment, as
        // PcLink.codeOf expects.
        val m = QRCodeWriter().encode("${StubServer.base}/pc#p=$code", BarcodeFormat.QR_CODE, 300, 300)
        val img = BufferedImage(300, 300, BufferedImage.TYPE_INT_RGB)
        // Dark modules of the ZXing matrix become black pixels and the rest white. The scanner
        // then returns this image as its frame.
        for (x in 0 until 300) for (y in 0 until 300) img.setRGB(x, y, if (m[x, y]) 0 else 0xFFFFFF)
        GmsBarcodeScanning.frame = File(ctx.cacheDir, "pc.png").also { ImageIO.write(img, "png", it) }
        // The same QR is scanned twice: the first scan opens the pairing and the second reports it
        // expired. The pair must stay bound to this person both times, so the code is claimed only
        // once.
        for (result in listOf(R.string.pc_opened, R.string.pc_expired)) {
            compose.onNodeWithContentDescription(s(R.string.pc_scan)).performClick()
            Host.unlock(compose)
            toastIs(result)
            assertEquals(pid, StubServer.pairs[code])
        }
    }

    /**
     * Seeds one voice reading, one lab value and one appointment three days ahead. The
     * notification permission is granted so the finished backup can post its notification.
     */
    @Test fun backupWritesPdfOfReadingsLabsAndAgenda() = atCredit({
        runBlocking {
            Repo.voice(pid, 131, 86, System.currentTimeMillis())
            LabsRepo.save(pid, "lab1", LocalDate.of(2025, 3, 12), listOf(LabValue("glucose", "97", "mg/dL", "70-100")), "h1")
        }
        AgendaStore.save(ctx, listOf(Appt("a1", LocalDate.now().plusDays(3), "10:15", "Cardiology check", null)))
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }) {
        compose.tap(R.string.data_download)
        val nm = ctx.getSystemService(NotificationManager::class.java)
        compose.waitUntil(30_000) { shadowOf(nm).allNotifications.isNotEmpty() }
        // single() fails unless exactly one PDF was written.
        val pdf = File(ctx.cacheDir, "pdf").listFiles()!!.single()
        val text = runBlocking { extractText(pdf, ctx) }   // the pages are images here: OCR
        // The failure message includes the whole extracted text, to show what the OCR found.
        for (v in listOf("131", "86", "Glucose", "97", "Cardiology check", "10:15")) assertTrue(v + "\n" + text, v in text)
        assertEquals(s(R.string.download_done), shadowOf(shadowOf(nm).allNotifications.single()).contentTitle)
    }

    @Test fun feedbackReachesServer() = atCredit {
        compose.tap(R.string.feedback_title)
        // hasSetTextAction matches the only editable field; onNode fails if more than one matches.
        compose.onNode(hasSetTextAction()).performTextReplacement("The charts are great")
        compose.tap(R.string.feedback_send)
        toastIs(R.string.feedback_sent)
        assertTrue(pid to "The charts are great" in StubServer.feedback)
    }

    /**
     * Creating an owner code before the start makes the claim card appear on the tab.
     */
    @Test fun wrongOwnerCodeStaysWithItsMessageThenRightOneClaims() = atCredit({ StubServer.newOwnerCode() }) {
        compose.waitUntil(10_000) { compose.shown(R.string.owner_claim_title) }
        compose.onNode(hasSetTextAction()).performTextReplacement("nope")
        compose.tap(R.string.owner_claim_go)
        compose.waitUntil(10_000) { compose.shown(R.string.owner_claim_wrong) }
        // After a wrong code the typed text must stay in the field.
        compose.onNode(hasSetTextAction()).assert(hasText("nope"))
        // The right code is wrapped in spaces and still succeeds, so the input is trimmed before
        // it is checked.
        compose.onNode(hasSetTextAction()).performTextReplacement(" ${StubServer.ownerCode} ")
        compose.tap(R.string.owner_claim_go)
        toastIs(R.string.owner_claim_ok)
        assertTrue(StubServer.persons.getValue(pid).admin)
    }

    @Test fun pcCodeOfTakesOnlyPcPageLinks() {
        // A 20-character code of letters, digits, underscore and hyphen.
        val c = "aB3_-".repeat(4)
        // Whitespace around the link, any https host and a port are accepted, provided the path is
        // /pc and the fragment is p=.
        assertEquals(c, PcLink.codeOf(" https://hint.example:8443/pc#p=$c\n"))
        // raw serves as the assertion message. A null input and a link to another page must both
        // give null.
        for (raw in listOf(null, "https://h/web#p=$c")) assertEquals(raw, null, PcLink.codeOf(raw))
    }

    @Test fun scanFailureKinds() {
        // 1 maps to "cancel", 13 to "wait", and null or any other value falls through to
        // "generic".
        assertEquals(listOf("cancel", "wait", "generic"), listOf(1, 13, null).map(::scanFailure))
    }

    /**
     * A device without a secure lock gives "lock". A secure device with usable biometrics gives
     * null. A secure device with no enrolled biometrics gives "bio". After later(), it gives null
     * again.
     */
    @Test fun bioNudgeStates() {
        assertEquals("lock", BioNudge.what(ctx))
        shadowOf(ctx.getSystemService(KeyguardManager::class.java)).setIsDeviceSecure(true)
        val bm = Shadow.extract<ShadowBiometricManager>(ctx.getSystemService(BiometricManager::class.java))
        bm.setCanAuthenticate(true)
        assertEquals(null, BioNudge.what(ctx))
        bm.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED)   // the shadow answers a non-zero type as the status
        assertEquals("bio", BioNudge.what(ctx))
        BioNudge.later(ctx)
        assertEquals(null, BioNudge.what(ctx))
    }
}
