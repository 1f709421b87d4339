package widgetmodel

/** A coin as the configuration screen shows it. */
data class CoinOption(val id: String, val symbol: String, val name: String)

/** The quote currencies that the market service prices in. */
enum class QuoteCurrency(val code: String) {
    USD("usd"),
    EUR("eur"),
    IRT("irt"),
}
