/*
 * Draws the coin-list widget from the state that CoinListWidgetRepository writes: a JSON string of
 * coins under coinsKey and a failure flag under failedKey. The Refresh text runs
 * RefreshCoinListWidgetAction. The JSON is parsed again on each composition.
 */
package io.briravel.feature.widget.coinlist

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.datastore.preferences.core.Preferences
import androidx.glance.GlanceId
import androidx.glance.GlanceModifier
import androidx.glance.action.clickable
import androidx.glance.appwidget.GlanceAppWidget
import androidx.glance.appwidget.action.actionRunCallback
import androidx.glance.appwidget.provideContent
import androidx.glance.background
import androidx.glance.currentState
import androidx.glance.layout.Column
import androidx.glance.layout.fillMaxSize
import androidx.glance.layout.padding
import androidx.glance.text.Text
import coinlistrepository.CoinListWidgetRepository
import org.json.JSONArray

/** The coin-list widget: coins with their prices, and a refresh control. */
class CoinListWidgetDelegate : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { Content(currentState()) }
    }

    @Composable
    private fun Content(prefs: Preferences) {
        // The JSON is parsed only when it is present; null means no successful fetch has been
        // stored for this widget yet.
        val coins = prefs[CoinListWidgetRepository.coinsKey]?.let { JSONArray(it) }
        Column(GlanceModifier.fillMaxSize().background(Color.White).padding(12.dp)) {
            // Refresh is placed above the states, so it can also be tapped while the error or the
            // loading text is showing.
            Text("Refresh", GlanceModifier.clickable(actionRunCallback<RefreshCoinListWidgetAction>()))
            when {
                // The failure check comes first, so a stored list from an earlier success is
                // hidden after a failed refresh.
                prefs[CoinListWidgetRepository.failedKey] == true -> Text("Prices could not be loaded")
                coins == null -> Text("Loading prices…")
                else -> for (i in 0 until coins.length()) {
                    val coin = coins.getJSONObject(i)
                    // The label is always USD because the repository always fetches in USD. For
                    // example, {"symbol":"BTC","price":65000.5} is shown as "BTC  65000.5 USD".
                    Text("${coin.getString("symbol")}  ${coin.getDouble("price")} USD")
                }
            }
        }
    }
}
