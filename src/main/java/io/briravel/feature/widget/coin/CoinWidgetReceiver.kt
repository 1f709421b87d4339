package io.briravel.feature.widget.coin

import android.appwidget.AppWidgetManager
import android.content.Context

import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.GlanceAppWidgetReceiver

/**
 * Receiver for the coin widget. Besides the regular Glance update, every
 * updated widget gets its own refresh work enqueued.
 */
class CoinWidgetReceiver : GlanceAppWidgetReceiver() {

    private val widgetDelegate: GlanceAppWidget = CoinWidgetDelegate()

    override val glanceAppWidget: GlanceAppWidget
        get() = widgetDelegate

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray,
    ) {
        // Runs Glance's own update first; the refresh work below is extra and does not replace it.
        super.onUpdate(context, appWidgetManager, appWidgetIds)
        // One request per id, so each widget gets its own unique work name and one widget's
        // refresh never replaces another's.
        appWidgetIds.forEach { appWidgetId ->
            CoinWidgetRefreshWorker.enqueueRefresh(context, appWidgetId)
        }
    }
}
