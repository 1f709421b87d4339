/*
 * Fetches the market service's coins priced in USD and stores them in one coin-list widget's
 * Glance state, with a flag for whether the fetch failed, and then redraws that widget. refreshAll
 * finds every placed CoinListWidgetDelegate widget and refreshes them one after another, each with
 * its own fetch.
 */
package coinlistrepository

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.glance.GlanceId
import androidx.glance.appwidget.GlanceAppWidgetManager
import androidx.glance.appwidget.state.updateAppWidgetState
import io.briravel.feature.widget.coinlist.CoinListWidgetDelegate
import org.json.JSONArray
import org.json.JSONObject
import widgetdata.MarketApi
import widgetmodel.QuoteCurrency
import widgetrepository.WidgetRepository

/** The coin-list widget's repository: the market service's coins with their prices. */
class CoinListWidgetRepository : WidgetRepository {
    override suspend fun refresh(context: Context, glanceId: GlanceId) {
        // runCatching keeps a network or JSON failure from ending the refresh, so the failure only
        // shows up as failedKey.
        val result = runCatching { MarketApi.coins(QuoteCurrency.USD) }
        updateAppWidgetState(context, glanceId) { state ->
            result.onSuccess { coins ->
                state[coinsKey] = JSONArray(coins.map { JSONObject().put("symbol", it.coin.symbol).put("price", it.price) }).toString()
            }
            // The flag is written on every refresh, so one success after a failure sets it back to
            // false.
            state[failedKey] = result.isFailure
        }
        // The redraw comes after the state write has finished, so provideGlance reads the new
        // values.
        CoinListWidgetDelegate().update(context, glanceId)
    }

    override suspend fun refreshAll(context: Context) {
        GlanceAppWidgetManager(context).getGlanceIds(CoinListWidgetDelegate::class.java).forEach { refresh(context, it) }
    }

    companion object {
        /** The coins with their prices, as a JSON array of {symbol, price}. */
        val coinsKey = stringPreferencesKey("coins")
        val failedKey = booleanPreferencesKey("failed")
    }
}

fun coinListWidgetRepository(context: Context): CoinListWidgetRepository = CoinListWidgetRepository()
