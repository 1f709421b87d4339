/*
 * A stateless Compose screen for configuring the coin widget. It renders a CoinWidgetConfigUiState
 * and reports every edit through callbacks, so the state holder owns the query, the quote and the
 * loading flags. From top to bottom it shows a search field, a row of quote chips, and then a
 * spinner, an error with a retry button, or the list of matching coins.
 */
package io.briravel.feature.widget.coin.config

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.FilterChip
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import widgetmodel.CoinOption
import widgetmodel.QuoteCurrency
import widgetui.CoinWidgetConfigUiState

/** Search, quote choice and the matching coins; choosing a coin confirms it with the chosen quote. */
@Composable
fun CoinWidgetConfigScreen(
    state: CoinWidgetConfigUiState,
    onQueryChange: (String) -> Unit,
    onQuoteChange: (QuoteCurrency) -> Unit,
    onRetry: () -> Unit,
    onConfirm: (CoinOption, QuoteCurrency) -> Unit,
) {
    Column(Modifier.padding(16.dp)) {
        OutlinedTextField(state.query, onQueryChange, Modifier.fillMaxWidth(), label = { Text("Search coins") })
        Row {
            // There is one chip per QuoteCurrency entry, and the chip equal to state.quote is the
            // selected one, so a new enum entry adds a chip.
            QuoteCurrency.entries.forEach { quote ->
                FilterChip(state.quote == quote, { onQuoteChange(quote) }, { Text(quote.name) }, Modifier.padding(end = 8.dp))
            }
        }
        when {
            // Loading is checked before failure, so a retry shows the spinner even while the old
            // failure is still set.
            state.loading -> CircularProgressIndicator()
            state.failed -> {
                Text("Coins could not be loaded")
                Button(onRetry) { Text("Retry") }
            }
            else -> LazyColumn {
                // The list shows matchingCoins, so it narrows with the query, and a query that
                // matches nothing leaves the list empty. Tapping a coin confirms it with whatever
                // quote is selected at that moment.
                items(state.matchingCoins) { coin ->
                    Text(
                        "${coin.name} (${coin.symbol})",
                        Modifier.fillMaxWidth().clickable { onConfirm(coin, state.quote) }.padding(vertical = 12.dp),
                    )
                }
            }
        }
    }
}
