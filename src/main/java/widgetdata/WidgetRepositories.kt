/*
 * Provides the coin widget's repository. refresh reads the widget's stored selection, fetches that
 * coin's price in the chosen quote, writes the symbol, price and failure flag, and redraws the
 * widget. create returns the same object whatever context it is given.
 */
package widgetdata

import android.content.Context
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.getAppWidgetState
import androidx.glance.appwidget.state.updateAppWidgetState
import androidx.glance.state.PreferencesGlanceStateDefinition
import io.briravel.feature.widget.coin.CoinWidgetDelegate
import widgetrepository.WidgetRepository

object WidgetRepositories {
    /** The coin widget's repository: the chosen coin's price from the market service. */
    fun create(context: Context): WidgetRepository = CoinWidgetRepository

    private object CoinWidgetRepository : WidgetRepository {
        override suspend fun refresh(context: Context, glanceId: GlanceId) {
            val prefs = getAppWidgetState(context, PreferencesGlanceStateDefinition, glanceId)
            // With no coin chosen, nothing is fetched and neither the state nor the widget
            // changes.
            val selection = readCoinSelection(prefs) ?: return
            val result = runCatching { MarketApi.price(selection.coinId, selection.quote) }
            updateAppWidgetState(context, glanceId) { state ->
                result.onSuccess {
                    state[CoinWidgetKeys.symbol] = it.coin.symbol
                    state[CoinWidgetKeys.price] = it.price
                }
                state[CoinWidgetKeys.failed] = result.isFailure
            }
            // The redraw comes after the state write, so the widget shows the new values.
            CoinWidgetDelegate().update(context, glanceId)
        }

        override suspend fun refreshAll(context: Context) {
            // Widgets are refreshed one after another, each fetching its own selection.
            GlanceAppWidgetManager(context).getGlanceIds(CoinWidgetDelegate::class.java).forEach { refresh(context, it) }
        }
    }
}
