/*
 * Handles system update broadcasts for the coin list widget: Glance processes them first, then a
 * background refresh job is queued for each updated widget id.
 */
package io.briravel.feature.widget.coinlist

import android.appwidget.AppWidgetManager
import android.content.Context
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

class CoinListWidgetReceiver : GlanceAppWidgetReceiver() {
    override val glanceAppWidget: GlanceAppWidget = CoinListWidgetDelegate()

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // Each id gets its own uniquely named job, so repeated updates for one widget replace its
        // pending refresh.
        appWidgetIds.forEach { appWidgetId ->
            CoinListWidgetRefreshWorker.enqueue(context = context, appWidgetId = appWidgetId)
        }
    }
}
