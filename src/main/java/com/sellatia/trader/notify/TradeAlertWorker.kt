package com.sellatia.trader.notify

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.sellatia.trader.data.KavixBackendClient
import com.sellatia.trader.data.SecureTokenStore

class TradeAlertWorker(
    context: Context,
    params: WorkerParameters,
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val ctx = applicationContext
        // The open app already checks on its own; don't double up while the
        // in-app check is fresh.
        if (TradeAlerts.inAppCheckRecent()) return Result.success()
        if (!TradeAlerts.canPost(ctx)) return Result.success() // nothing to do until granted
        val store = SecureTokenStore(ctx)
        val user = store.cachedUser() ?: return Result.success() // signed out → stop quietly
        val userId = user.id ?: return Result.success()
        val client = KavixBackendClient(store = store)
        if (!client.adoptStoredSession()) return Result.success()
        // A failed fetch is ignored and the run still returns success, so WorkManager neither
        // retries nor backs off. The next periodic run simply tries again, with the dedupe memory
        // unchanged.
        runCatching { client.notifications() }
            .onSuccess { feed -> TradeAlerts.deliver(ctx, userId, feed) }
        return Result.success()
    }
}
