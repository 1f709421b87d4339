/*
 * Glance action callback that turns the tapped widget's GlanceId into its platform widget id and
 * queues a refresh of just that widget.
 */
package io.briravel.feature.widget.coinlist

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.action.ActionParameters
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.action.ActionCallback

class RefreshCoinListWidgetAction : ActionCallback {
    override suspend fun onAction(context: Context, glanceId: GlanceId, parameters: ActionParameters) {
        CoinListWidgetRefreshWorker.enqueue(
            context = context,
            appWidgetId = GlanceAppWidgetManager(context).getAppWidgetId(glanceId),
        )
    }
}
