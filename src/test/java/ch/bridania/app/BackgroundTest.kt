package ch.bridania.app

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import androidx.compose.ui.test.junit4.createEmptyComposeRule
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
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BackgroundTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs get() = ctx.getSharedPreferences("battito", Context.MODE_PRIVATE)
    private val nm get() = shadowOf(ctx.getSystemService(NotificationManager::class.java))
    private val day = 86_400_000L

    private fun title(id: Int): String? = nm.getNotification(id)?.extras?.getString(Notification.EXTRA_TITLE)
    private fun work(name: String): WorkInfo = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get().single()
    private val driver get() = WorkManagerTestInitHelper.getTestDriver(ctx)!!

    @Before fun setUp() {
        Host.setUp(ctx); StubServer.reset()
        shadowOf(ctx as Application).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
    }

    @Test fun renewalDeadlineSchedulesAndShowsItsReminder() {
        Host.signIn(ctx)
        val until = System.currentTimeMillis() + 30 * day
        Reminders.schedule(ctx, Me(false, "free", sub = Sub(until = until)))
        val w = work("reminder-renewal")
        assertEquals(WorkInfo.State.ENQUEUED, w.state)
        assertNull(title(2032))
        driver.setInitialDelayMet(w.id)
        compose.waitUntil(5_000) { work("reminder-renewal").state.isFinished }
        assertEquals(ctx.getString(R.string.renewal_title), title(2032))
        assertEquals(ctx.getString(R.string.renewal_body, planDate(until, true)),
            nm.getNotification(2032).extras.getString(Notification.EXTRA_TEXT))
        Reminders.schedule(ctx)   // handled: not planned again
        assertEquals(w.id, work("reminder-renewal").id)
    }

    @Test fun unusedReminderAfter80DaysThenNotAgainAfterOk() {
        Host.signIn(ctx)
        ActivityScenario.launch(MainActivity::class.java).use { sc ->
            Host.unlock(compose)
            val w = work("unused")
            assertEquals(WorkInfo.State.ENQUEUED, w.state)
            assertFalse(compose.shown(R.string.unused_title))
            prefs.edit().putLong("usedAt", System.currentTimeMillis() - 81 * day).commit()
            driver.setInitialDelayMet(w.id)
            compose.waitUntil(5_000) { title(2020) == ctx.getString(R.string.unused_title) }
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
            driver.setAllConstraintsMet(work("alive").id)
            compose.waitUntil(10_000) { StubServer.alive.any { it.first == pid } }
        }
    }

    @Test fun storedCrashIsSentOnceAtNextStart() {
        ActivityScenario.launch(MainActivity::class.java).use {
            Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), IllegalStateException("boom"))
        }
        assertTrue(prefs.getString("pendingCrash", "")!!.contains("boom"))
        repeat(2) { ActivityScenario.launch(MainActivity::class.java).use { compose.waitUntil(10_000) { !prefs.contains("pendingCrash") } } }
        val crashes = StubServer.errors.filter { it.optString("code") == "crash" }
        assertEquals(1, crashes.size)
        assertTrue(crashes[0].getString("detail").contains("boom"))
    }

    @Test fun reminderWorkerPerKindSignedInAndOut() = runBlocking {
        val kinds = listOf(Triple("deletion", 2031, R.string.deletion_title), Triple("renewal", 2032, R.string.renewal_title),
            Triple("ai_trial", 2033, R.string.ai_trial_title))
        val done = listOf("deletionNotified", "renewalNotified", "aiTrialNotified")
        suspend fun run(which: String, until: Long = 0L) = TestListenableWorkerBuilder<ReminderWorker>(ctx)
            .setInputData(workDataOf("which" to which, "until" to until)).build().doWork()
        for (signedIn in listOf(false, true)) {
            if (signedIn) prefs.edit().putString("personId", "p1").commit()
            kinds.forEachIndexed { i, (which, id, t) ->
                run(which, 5L + i)
                assertEquals(if (signedIn) ctx.getString(t) else null, title(id))
                assertEquals(5L + i, prefs.getLong(done[i], 0L))
            }
        }
        run("other")
        assertTrue(kinds.all { title(it.second) == null })
    }

    @Test fun unusedDueBoundaries() {
        val now = System.currentTimeMillis()
        assertFalse(Unused.due(ctx))
        prefs.edit().putLong("usedAt", now - 80 * day + 60_000).commit()
        assertFalse(Unused.due(ctx))
        prefs.edit().putLong("usedAt", now - 80 * day).commit()
        assertTrue(Unused.due(ctx))
        Unused.seen(ctx)
        assertFalse(Unused.due(ctx))
        Unused.used(ctx)
        assertFalse(Unused.due(ctx))
    }
}
