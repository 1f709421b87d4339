package io.briravel.feature.widget.coin

import android.content.Context

import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback

/**
 * Widget click action that enqueues an immediate refresh of the clicked widget.
 */
class RefreshCoinWidgetAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        // Converts the Glance id to the platform int id so the work name matches the one used by
        // the receiver and the config screen.
        CoinWidgetRefreshWorker.enqueueRefresh(
            context,
            GlanceAppWidgetManager(context).getAppWidgetId(glanceId),
        )
    }
}
