/*
 * Base worker for widget refresh jobs: subclasses supply the repository, and doWork reads the
 * widget id from the input data, then refreshes all widgets or just one. Every return is success,
 * so a completed run is not retried.
 */
package io.briravel.feature.widget.worker

import android.content.Context
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import widgetrepository.WidgetRepository

abstract class WidgetRefreshWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {
    protected abstract fun getRepository(): WidgetRepository

    override suspend fun doWork(): Result {
        val repository = getRepository()
        // The default -1 covers a missing key and matches the marker enqueue writes for a null id.
        val appWidgetId = inputData.getInt("app_widget_id", -1)

        // No specific widget id: refresh all widgets.
        if (appWidgetId == -1) {
            repository.refreshAll(applicationContext)
            return Result.success()
        }

        // The widget may have been removed in the meantime.
        val glanceId =
            try {
                GlanceAppWidgetManager(applicationContext).getGlanceIdBy(appWidgetId)
            } catch (e: IllegalArgumentException) {
                // An id that no longer resolves leaves nothing to refresh, so the job ends without
                // failing.
                return Result.success()
            }

        repository.refresh(applicationContext, glanceId)
        return Result.success()
    }
}
