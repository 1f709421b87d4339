/*
 * Holds the coin-widget configuration screen's state in a StateFlow. Loading starts in init and
 * starts again on retry. Query and quote edits only copy the state, and matchingCoins filters the
 * list each time it is read. The coin list is always fetched in USD, so changing the quote never
 * fetches again.
 */
package widgetui

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import widgetdata.MarketApi
import widgetmodel.CoinOption
import widgetmodel.QuoteCurrency

/** What the coin widget's configuration screen shows. */
data class CoinWidgetConfigUiState(
    val query: String = "",
    val quote: QuoteCurrency = QuoteCurrency.USD,
    val coins: List<CoinOption> = emptyList(),
    val loading: Boolean = true,
    val failed: Boolean = false,
) {
    /** The coins whose name or symbol contains the query. */
    val matchingCoins: List<CoinOption>
        get() = coins.filter { it.name.contains(query, ignoreCase = true) || it.symbol.contains(query, ignoreCase = true) }
}

/** Loads the coins from the market service and keeps the screen's query and quote choice. */
class CoinWidgetConfigViewModel : ViewModel() {
    /**
     * Mutable only here; the screen gets the read-only uiState view of the same flow.
     */
    private val state = MutableStateFlow(CoinWidgetConfigUiState())
    val uiState: StateFlow<CoinWidgetConfigUiState> = state

    init {
        load()
    }

    fun onQueryChange(query: String) = state.update { it.copy(query = query) }

    fun onQuoteChange(quote: QuoteCurrency) = state.update { it.copy(quote = quote) }

    fun onRetry() = load()

    private fun load() {
        // The flags are set before the launch, so a retry shows the spinner immediately and clears
        // the old failure.
        state.update { it.copy(loading = true, failed = false) }
        // viewModelScope cancels the fetch when the view model is cleared.
        viewModelScope.launch {
            val result = runCatching { MarketApi.coins(QuoteCurrency.USD).map { it.coin } }
            // On failure the coins from the last successful load are kept. If a retry fails after
            // a success, the list stays, failed is true and the screen shows the error text.
            state.update { it.copy(coins = result.getOrDefault(it.coins), loading = false, failed = result.isFailure) }
        }
    }
}

@Composable
fun ConfigTheme(content: @Composable () -> Unit) = MaterialTheme(content = content)
