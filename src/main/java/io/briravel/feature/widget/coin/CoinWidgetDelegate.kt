/*
 * Draws the coin widget from its Glance preferences state. The coin repository's refresh fills in
 * symbol, price and failed, and writeCoinSelection clears them when the user chooses a new coin.
 * The Refresh text runs RefreshCoinWidgetAction, and each new state update recomposes Content.
 */
package io.briravel.feature.widget.coin

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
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
import androidx.glance.text.TextStyle
import widgetdata.CoinWidgetKeys
import widgetdata.readCoinSelection

/** The coin widget: the chosen coin's price in the chosen quote currency, and a refresh control. */
class CoinWidgetDelegate : GlanceAppWidget() {
    override suspend fun provideGlance(context: Context, id: GlanceId) {
        provideContent { Content(currentState()) }
    }

    @Composable
    private fun Content(prefs: Preferences) {
        val selection = readCoinSelection(prefs)
        val price = prefs[CoinWidgetKeys.price]
        Column(GlanceModifier.fillMaxSize().background(Color.White).padding(12.dp)) {
            // The title falls back from the fetched symbol to the stored coin id, and then to a
            // prompt when no coin has been chosen.
            Text(prefs[CoinWidgetKeys.symbol] ?: selection?.coinId ?: "Choose a coin", style = TextStyle(fontSize = 16.sp))
            // The failure check comes first, so a failed refresh shows the error even when a price
            // from an earlier success is still stored. A price of 65000.5 with quote USD is shown
            // as "65000.5 USD".
            Text(
                when {
                    prefs[CoinWidgetKeys.failed] == true -> "Price could not be loaded"
                    // The price is null without a failure right after writeCoinSelection has
                    // removed it and before the next refresh stores one.
                    price == null -> "Loading price…"
                    else -> "$price ${selection?.quote?.name.orEmpty()}"
                },
            )
            Text("Refresh", GlanceModifier.clickable(actionRunCallback<RefreshCoinWidgetAction>()))
        }
    }
}
