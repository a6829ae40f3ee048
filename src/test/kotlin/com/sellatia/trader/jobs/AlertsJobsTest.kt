/*
 * Robolectric tests of alerts in two parts. The first drives the view model through loading
 * notifications, marking one and then all of them read, and raising and acknowledging the alerts
 * view. The second checks that signing in enqueues the unique alert work, and that the alert
 * worker, run by hand while the app is marked not visible, posts only the plan request's
 * notification. It also checks that signing out cancels that work and clears what was posted. Each
 * step waits for the state it expects before the next call acts, so the order of calls matters
 * throughout.
 */
package com.sellatia.trader.jobs

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import androidx.work.impl.WorkManagerImpl
import com.sellatia.trader.notify.TradeAlertWorker
import com.sellatia.trader.notify.TradeAlerts
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Alerts: J43 the notification list, J44 the background trade alerts (S4). */
@RunWith(RobolectricTestRunner::class)
class AlertsJobsTest : StandInTest() {
    /**
     * A getter rather than a stored value, so each use reads the application Robolectric set up
     * for the running test.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Test
    fun j43NotificationsAreListedMarkedReadOneAndAllAndTheAlertsOpen() {
        val vm = signedInVm(backend)
        vm.requestPlan("GOLD_STARTER")
        // The plan request is awaited because it files a notification of its own; together with
        // the welcome entry, that is where the count of two below comes from.
        waitFor { vm.s.planAction?.receipt != null }
        vm.loadNotifications()
        waitFor { vm.s.notifications?.size == 2 }
        assertEquals(2, vm.s.unreadNotifications)
        // single throws on zero or on several matches, so this also proves the welcome title is
        // unique in the list.
        val welcome = vm.s.notifications!!.single { it.title == "Welcome to KAVIX" }
        vm.markNotificationRead(welcome.id)
        waitFor { vm.s.unreadNotifications == 1 }
        // Marking one entry drops the unread count from 2 to 1 and clears that entry's own flag,
        // so the counter and the list are checked to agree.
        assertFalse(vm.s.notifications!!.single { it.id == welcome.id }.unread)
        vm.markAllNotificationsRead()
        waitFor { vm.s.unreadNotifications == 0 && vm.s.notifications!!.none { it.unread } }
        // The flag is a one-shot request: openAlerts sets it and alertsOpened clears it once the
        // screen has acted on it.
        vm.openAlerts()
        assertTrue(vm.s.openAlerts)
        vm.alertsOpened()
        assertFalse(vm.s.openAlerts)
    }

    /**
     * Blocks on the future for the infos of the named unique work. On an empty list any() is
     * false, so the enqueue wait keeps polling, while all() is true, so the cancel wait would pass
     * when nothing exists.
     */
    private fun alertWork() = WorkManager.getInstance(app).getWorkInfosForUniqueWork("kavix-trade-alerts").get()

    @Test
    fun j44SignInSchedulesTheWorkerWhichPostsNewAlertsAndSignOutCancelsIt() = runBlocking {
        // The grant comes before sign-in, so posting is permitted on platform levels that require
        // this permission.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Set before sign-in, so the app counts as not visible from the start; that is the
        // condition in which this test expects the worker to post.
        TradeAlerts.appVisible = false
        val vm = signedInVm(backend)
        // Sign-in alone must enqueue the unique work; either ENQUEUED or RUNNING counts, because
        // the scheduler may already have started it.
        waitFor { alertWork().any { it.state == WorkInfo.State.ENQUEUED || it.state == WorkInfo.State.RUNNING } }
        waitFor { vm.s.notifications != null }           // the in-app check has baselined this user
        vm.requestPlan("GOLD_INTRADAY")                   // the stand-in files a billing notification
        waitFor { vm.s.planAction?.receipt != null }
        // The open app checked a moment ago; the worker runs as after a while in the background.
        TradeAlerts::class.java.getDeclaredField("lastInAppCheck").apply { isAccessible = true }.setLong(null, 0L)
        // Builds WorkerParameters by hand so doWork runs directly and synchronously, outside
        // WorkManager's scheduling.
        val wm = WorkManagerImpl.getInstance(app)
        // The progress and foreground updaters throw, so the test fails if the worker tries to
        // report either.
        val params = WorkerParameters(UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0,
            wm.configuration.executor, wm.workTaskExecutor, wm.configuration.workerFactory, { _, _, _ -> error("no progress") }, { _, _, _ -> error("no foreground") })
        assertEquals(ListenableWorker.Result.success(), TradeAlertWorker(app, params).doWork())
        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        // A whole-list comparison: exactly one notification is posted, the plan request's, and the
        // welcome entry already seen at baseline is not posted again.
        assertEquals(listOf("Gold Intraday requested"), posted.map { it.extras.getCharSequence(Notification.EXTRA_TITLE).toString() })
        vm.logout()
        // Sign-out must move every info of the unique work to CANCELLED.
        waitFor { alertWork().all { it.state == WorkInfo.State.CANCELLED } }
        // Sign-out must also leave no posted notifications behind.
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
