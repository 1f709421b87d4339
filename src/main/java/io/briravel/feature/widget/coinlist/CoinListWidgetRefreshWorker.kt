/*
 * Schedules coin list widget refreshes through WorkManager and supplies the coin list repository
 * to the shared refresh logic in WidgetRefreshWorker. enqueue stores the widget id in the work
 * input, and doWork reads it back to choose between refreshing one widget or all of them.
 */
package io.briravel.feature.widget.coinlist

import android.content.Context
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import coinlistrepository.CoinListWidgetRepository
import coinlistrepository.coinListWidgetRepository
import io.briravel.feature.widget.worker.WidgetRefreshWorker

class CoinListWidgetRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : WidgetRefreshWorker(appContext, params) {
    override fun getRepository(): CoinListWidgetRepository = coinListWidgetRepository(applicationContext)

    companion object {
        // A null id refreshes every coin list widget.
        fun enqueue(context: Context, appWidgetId: Int?) {
            val request = OneTimeWorkRequestBuilder<CoinListWidgetRefreshWorker>()
                .setInputData(
                    Data.Builder()
                        .putInt("app_widget_id", appWidgetId ?: -1)
                        .build(),
                )
                .build()

            // With REPLACE, a new request cancels pending work of the same name. Id 7 maps to
            // coin-list-widget-refresh-7, and null maps to coin-list-widget-refresh-all.
            WorkManager.getInstance(context).enqueueUniqueWork(
                "coin-list-widget-refresh-${appWidgetId ?: "all"}",
                ExistingWorkPolicy.REPLACE,
                request,
            )
        }
    }
}
