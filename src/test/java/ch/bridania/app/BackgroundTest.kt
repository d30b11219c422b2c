/*
 * Robolectric tests of work that runs off screen: the deadline reminders Reminders plans through
 * WorkManager, the unused-app notice, the alive post and the stored crash report. Each test starts
 * from a reset StubServer with notification posting allowed. WorkManager's test driver marks
 * delays or constraints as met, so queued work runs on demand.
 */
package ch.bridania.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import androidx.work.workDataOf
import ch.bridania.stubs.Host
import ch.bridania.stubs.StubServer
import ch.bridania.stubs.shown
import ch.bridania.stubs.tap
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val compose = Host.composeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    /**
     * The same day length Reminders uses for its days ahead.
     */
    private val day = 86_400_000L

    private fun title(id: Int): String? = nm.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    /**
     * single() fails unless exactly one work item carries that unique name.
     */
    private fun work(name: String): WorkInfo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single()
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(ctx)!!

    @Before fun setUp() {
        Host.setUp(ctx); StubServer.reset()
        // Without it postNotice returns before posting on SDK 33 and above.
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test fun renewalDeadlineFromServerSchedulesAndShowsItsReminder() {
        val pid = Host.signIn(ctx)
        // With 30 days left and 7 days ahead for renewal, schedule plans the work 23 days out, so
        // it waits in ENQUEUED with nothing posted.
        val until = System.currentTimeMillis() + 30 * day
        StubServer.persons.getValue(pid).sub.put("until", until)
        // The wait ends once the app start has stored the server's deadline under subUntil, the
        // key schedule(me) writes.
        ActivityScenario.launch(MainActivity::class.java).use { compose.waitUntil(10_000) { prefs.getLong("subUntil", 0L) == until } }
        val w = work("reminder-renewal")
        assertEquals(WorkInfo.State.ENQUEUED, w.state)
        assertNull(title(2032))
        // Marking the delay met runs ReminderWorker now, which posts under 2032, the renewal id in
        // Reminders.
        driver.setInitialDelayMet(w.id)
        compose.waitUntil(5_000) { work("reminder-renewal").state.isFinished }
        assertEquals(ctx.getString(R.string.renewal_title), title(2032))
        assertEquals(ctx.getString(R.string.renewal_body, planDate(until, true)),
            nm.getNotification(2032).extras.getString(Notification.EXTRA_TEXT))
        Reminders.schedule(ctx)   // handled: not planned again
        // Enqueueing with REPLACE would give a new id, so the same id shows no new request was
        // made.
        assertEquals(w.id, work("reminder-renewal").id)
    }

    @Test fun unusedReminderAfter80DaysThenNotAgainAfterOk() {
        Host.signIn(ctx)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            Host.unlock(compose)
            val w = work("unused")
            assertEquals(WorkInfo.State.ENQUEUED, w.state)
            assertFalse(compose.shown(R.string.unused_title))
            // 81 days back passes the 80-day line that unusedDueBoundaries checks.
            prefs.edit().putLong("usedAt", System.currentTimeMillis() - 81 * day).commit()
            driver.setInitialDelayMet(w.id)
            compose.waitUntil(5_000) { title(2020) == ctx.getString(R.string.unused_title) }
            // Going to CREATED and back to RESUMED acts as leaving the app and returning to it.
            fun back() { sc.moveToState(Lifecycle.State.CREATED); sc.moveToState(Lifecycle.State.RESUMED); compose.waitForIdle() }
            back()
            assertTrue(compose.shown(R.string.unused_last))
            compose.tap(R.string.unused_ok)
            compose.waitForIdle()
            assertFalse(compose.shown(R.string.unused_title))
            back()
            assertFalse(compose.shown(R.string.unused_title))
        }
    }

    @Test fun alivePostReachesServer() {
        val pid = Host.signIn(ctx)
        ActivityScenario.launch(MainActivity::class.java).use {
            // The alive work runs once its constraints are met; the server records pairs that
            // start with the person id.
            driver.setAllConstraintsMet(work("alive").id)
            compose.waitUntil(10_000) { StubServer.alive.any { it.first == pid } }
        }
    }

    @Test fun storedCrashIsSentOnceAtNextStart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            val handler = Thread.getDefaultUncaughtExceptionHandler()
            it.recreate()   // a recreated activity chains no second handler
            assertSame(handler, Thread.getDefaultUncaughtExceptionHandler())
            // Called directly rather than thrown, so the test thread keeps running; the crash text
            // ends up under pendingCrash.
            handler!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        }
        assertTrue(prefs.getString("pendingCrash", "")!!.contains("boom"))
        // Each of the two starts waits for pendingCrash to be gone; the second finds none, so only
        // one crash may reach the server.
        repeat(2) { ActivityScenario.launch(MainActivity::class.java).use { compose.waitUntil(10_000) { !prefs.contains("pendingCrash") } } }
        val crashes = StubServer.errors.filter { it.optString("code") == "crash" }
        assertEquals(1, crashes.size)
        assertTrue(crashes[0].getString("detail").contains("boom"))
    }

    @Test fun reminderWorkerSignedOutOnlyMarksHandledAndOtherKindClears() = runBlocking {
        suspend fun run(which: String, until: Long = 0L) = TestListenableWorkerBuilder<ReminderWorker>(ctx)
            .setInputData(workDataOf("which" to which, "until" to until)).build().doWork()
        // With no personId nothing is posted, yet deadline 5 is stored as handled, so schedule
        // will not plan it again.
        run("deletion", 5L)
        assertNull(title(2031))
        assertEquals(5L, prefs.getLong("deletionNotified", 0L))
        prefs.edit().putString("personId", "p1").commit()
        run("ai_trial", 6L)
        assertEquals(ctx.getString(R.string.ai_trial_title), title(2033))
        // A kind other than deletion, renewal or ai_trial is expected to leave the 2033 notice
        // removed.
        run("other")
        assertNull(title(2033))
    }

    @Test fun unusedDueBoundaries() {
        val now = System.currentTimeMillis()
        assertFalse(Unused.due(ctx))
        // One minute short of 80 days is not yet due; exactly 80 days is, and marking use makes it
        // not due again.
        prefs.edit().putLong("usedAt", now - 80 * day + 60_000).commit()
        assertFalse(Unused.due(ctx))
        prefs.edit().putLong("usedAt", now - 80 * day).commit()
        assertTrue(Unused.due(ctx))
        Unused.used(ctx)
        assertFalse(Unused.due(ctx))
    }
}
