package widgetdata

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import widgetmodel.QuoteCurrency

/** The coin and quote currency that a coin widget shows. */
data class CoinWidgetSelection(val coinId: String, val quote: QuoteCurrency)

/** The coin widget's Glance state keys. */
object CoinWidgetKeys {
    val coinId = stringPreferencesKey("coin_id")
    val quote = stringPreferencesKey("quote")
    val symbol = stringPreferencesKey("symbol")
    val price = doublePreferencesKey("price")
    val failed = booleanPreferencesKey("failed")
}

fun writeCoinSelection(prefs: MutablePreferences, selection: CoinWidgetSelection) {
    prefs[CoinWidgetKeys.coinId] = selection.coinId
    prefs[CoinWidgetKeys.quote] = selection.quote.name
    // What was fetched for the previous selection no longer applies.
    prefs.remove(CoinWidgetKeys.symbol)
    prefs.remove(CoinWidgetKeys.price)
    prefs.remove(CoinWidgetKeys.failed)
}

fun readCoinSelection(prefs: Preferences): CoinWidgetSelection? {
    val coinId = prefs[CoinWidgetKeys.coinId] ?: return null
    return CoinWidgetSelection(coinId, QuoteCurrency.valueOf(prefs[CoinWidgetKeys.quote] ?: QuoteCurrency.USD.name))
}
