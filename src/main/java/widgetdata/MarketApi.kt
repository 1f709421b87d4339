/*
 * A small HTTP client for the market service. Each call builds a path under marketBaseUrl, reads
 * it with a GET on the IO dispatcher and parses the JSON into CoinPrice values. coins and price
 * share one object parser. A non-200 answer, an IO error or a JSON error comes out as an
 * exception, so callers wrap calls in runCatching.
 */
package widgetdata

import config.UrlConfig
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import widgetmodel.CoinOption
import widgetmodel.QuoteCurrency
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** A coin with its price in one quote currency. */
data class CoinPrice(val coin: CoinOption, val price: Double)

/** The market service's client: the coin list and a coin's price in a quote currency. */
object MarketApi {
    suspend fun coins(quote: QuoteCurrency): List<CoinPrice> {
        // quote.code is the lowercase code, so EUR gives "coins?quote=eur".
        val list = JSONArray(get("coins?quote=${quote.code}"))
        return (0 until list.length()).map { price(list.getJSONObject(it)) }
    }

    suspend fun price(coinId: String, quote: QuoteCurrency): CoinPrice =
        price(JSONObject(get("price?coin=$coinId&quote=${quote.code}")))

    /**
     * A missing or mistyped field throws JSONException.
     */
    private fun price(json: JSONObject) =
        CoinPrice(CoinOption(json.getString("id"), json.getString("symbol"), json.getString("name")), json.getDouble("price"))

    private suspend fun get(path: String): String = withContext(Dispatchers.IO) {
        val connection = URL(UrlConfig.marketBaseUrl().trimEnd('/') + "/" + path).openConnection() as HttpURLConnection
        try {
            // Reading responseCode sends the request, and an answer such as 404 throws before the
            // body is read.
            if (connection.responseCode != 200) throw IOException("market service answered ${connection.responseCode}")
            connection.inputStream.bufferedReader().readText()
        } finally {
            connection.disconnect()
        }
    }
}
