package io.briravel.feature.widget.coin

import android.content.Context

import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import io.briravel.feature.widget.worker.WidgetRefreshWorker

import widgetdata.WidgetRepositories
import widgetrepository.WidgetRepository

/**
 * One-time refresh work for the coin widget, enqueued on demand.
 */
class CoinWidgetRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : WidgetRefreshWorker(appContext, params) {

    override fun getRepository(): WidgetRepository = WidgetRepositories.create(applicationContext)

    companion object {
        /**
         * Enqueues a refresh for one widget, or for all of them when [appWidgetId] is null
         * (passed to the worker as -1). A pending refresh for the same target is replaced.
         */
        fun enqueueRefresh(context: Context, appWidgetId: Int?) {
            // Input data cannot hold null, so -1 marks the "all widgets" case for the worker.
            val request = OneTimeWorkRequest.Builder(CoinWidgetRefreshWorker::class.java)
                .setInputData(Data.Builder().putInt("app_widget_id", appWidgetId ?: -1).build())
                .build()
            // The name is per target, e.g. "coin-widget-refresh-42" or "coin-widget-refresh-all".
            // With REPLACE, repeated enqueues for one target collapse into the newest request, and
            // targets never cancel each other.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "coin-widget-refresh-${appWidgetId?.toString() ?: "all"}",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
