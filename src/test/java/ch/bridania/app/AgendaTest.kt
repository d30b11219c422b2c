/*
 * Robolectric tests of the appointment diary and spoken-input routing: some drive the screens
 * through Host and check what StubServer receives, others call the alert picker, the store, the
 * phrase classifier and the day's notification worker directly. The prefs file is the one
 * Reminders uses, written with commit so the next read sees it.
 */
package ch.bridania.app

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.workDataOf
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AgendaTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
    private val tomorrow get() = Z.today().plusDays(1)

    /**
     * The web copy must be switched on and confirmed first; the server then holds exactly the
     * consent text the screen showed.
     */
    @Test fun dictatedAppointmentIsListedAndCopiedToServer() = Host.signedIn(compose) { pid, _ ->
        compose.tap(R.string.tab_agenda)
        compose.tap(R.string.agenda_web_switch)
        compose.tap(R.string.agenda_web_on_yes)
        compose.waitUntil(10_000) { compose.shown(R.string.agenda_web_on_sub) }
        assertEquals(ctx.getString(R.string.agenda_web_on_text), StubServer.persons[pid]!!.consentText)
        compose.tap(R.string.agenda_record)
        Host.say(compose, "dentist tomorrow at 10:30")
        compose.waitUntil(10_000) { compose.shown(R.string.agenda_check) }
        compose.tap(R.string.agenda_save)
        compose.onNodeWithText("Dentist tomorrow at 10:30").assertExists()
        // The date line is Z.dayText of tomorrow and the time joined by " · ".
        compose.onNodeWithText(Z.dayText(tomorrow) + " · 10:30").assertExists()
        compose.waitUntil(10_000) { StubServer.persons[pid]!!.agenda.length() == 1 }
        val sent = StubServer.persons[pid]!!.agenda.getJSONObject(0)
        // The server gets the day as an ISO date, as LocalDate.toString gives it, and the time as
        // HH:mm.
        assertEquals(listOf(tomorrow.toString(), "10:30"), listOf(sent.getString("day"), sent.getString("time")))
        // A long press opens the delete choice; the deletion must reach the server and leave the
        // empty-agenda title.
        compose.onNodeWithText("Dentist tomorrow at 10:30").performTouchInput { longClick() }
        compose.tap(R.string.delete)
        compose.waitUntil(10_000) { StubServer.persons[pid]!!.agenda.length() == 0 }
        compose.onNodeWithText(ctx.getString(R.string.agenda_none_title)).assertExists()
    }

    @Test fun talkedWeightReachesWeightConfirm() = Host.signedIn(compose) { pid, _ ->
        compose.tap(R.string.home_talk)
        Host.say(compose, "my weight is 72 kg")
        compose.onNodeWithText(ctx.getString(R.string.weight_confirm)).assertExists()
        compose.onNodeWithText("72 kg").assertExists()
        compose.tap(R.string.save)
        // Comparing with the whole list means a second saved 72 would also fail the wait.
        compose.waitUntil(10_000) { StubServer.persons[pid]!!.data.getValue("weight").values.map { it.getDouble("kg") } == listOf(72.0) }
    }

    /**
     * a is at 12:00, b at 11:30 and c has no time; "id@2" and "id@1" are the 2 h and 1 h marks. At
     * 8:00 b's 9:30 mark is earliest; once it is done, a's 10:00 mark follows.
     */
    @Test fun nextAlertIsEarliestMilestoneNotDoneOfApptNotBegun() {
        val d = LocalDate.of(2030, 5, 6)
        val list = listOf(Appt("a", d, "12:00", "A", null), Appt("b", d, "11:30", "B", null), Appt("c", d, null, "C", null))
        // Gives the key of the chosen alert, or null when there is none; done holds keys already
        // alerted.
        fun next(h: Int, m: Int, vararg done: String) = nextApptAlert(list, d.atTime(h, m), done.toSet())?.key
        assertEquals("b@2", next(8, 0))
        assertEquals("a@2", next(8, 0, "b@2"))
        assertEquals("b@1", next(10, 45, "a@2"))   // b's 2 h alert gone once its 1 h mark has come
        assertNull(next(11, 45, "a@1"))            // b has begun, a's 2 h mark is past its 1 h mark
    }

    /**
     * Loading keeps the two future entries, drops yesterday's and the one with no day, and writes
     * the kept list back.
     */
    @Test fun storeDropsPastDaysAndReadsOldFields() {
        val old = JSONObject().put("id", "o").put("day", tomorrow.toString()).put("what", "Checkup").put("doctor", "Dr A").put("place", "Clinic")
        val past = JSONObject().put("id", "p").put("day", Z.today().minusDays(1).toString()).put("what", "Past")
        val later = JSONObject().put("id", "l").put("day", tomorrow.toString()).put("time", "08:00").put("what", "X")
        prefs.edit().putString("agenda", JSONArray(listOf(old, past, later, JSONObject().put("id", "bad"))).toString()).commit()
        val list = AgendaStore.load(ctx)
        assertEquals(listOf("o", "l"), list.map { it.id })
        // The old entry's fields join with ", " into what, while its title is the doctor.
        assertEquals(listOf("Checkup, Dr A, Clinic", "Dr A"), listOf(list[0].what, list[0].title))
        assertEquals(2, JSONArray(prefs.getString("agenda", "")).length())
    }

    @Test fun talkRoutesEachKind() {
        val kinds = listOf("dentist on monday", "120 80", "weight 72 kg", "upload my lab results", "add my insurance card")
            .map { talkIntent(it) }
        assertEquals(listOf(Talk.APPOINTMENT, Talk.PRESSURE, Talk.WEIGHT, Talk.LAB, Talk.CARD), kinds)
    }

    @Test fun agendaWorkerPostsTheDay() {
        Host.setUp(ctx)
        // Granted so posting is not refused on SDK 33 and above.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        prefs.edit().putString("personId", "p1").commit()
        AgendaStore.save(ctx, listOf(Appt("1", tomorrow, "09:00", "Dentist", null), Appt("2", tomorrow, null, "Lab, room 4", null)))
        // doWork is called directly on the built worker, with no WorkManager queue in between.
        runBlocking { TestListenableWorkerBuilder<AgendaWorker>(ctx).setInputData(workDataOf("day" to tomorrow.toString())).build().doWork() }
        val n = shadowOf(ctx.getSystemService(NotificationManager::class.java)).getNotification(2010)
        assertEquals(ctx.getString(R.string.agenda_notify_many, 2), shadowOf(n).contentTitle)
        // The untimed appointment comes first, by its text up to the comma, then the timed one as
        // time · text.
        assertEquals("Lab\n09:00 · Dentist", shadowOf(n).contentText)
        // The worker records the day it notified under agendaNotified.
        assertEquals(tomorrow.toString(), prefs.getString("agendaNotified", null))
    }
}
