package config

/**
 * The web app's and the market service's addresses. Each is a system property, so that a run or a
 * test can point it at this machine without editing code.
 */
object UrlConfig {
    fun startUrl(): String = System.getProperty("briravel.startUrl", "https://app.briravel.example/")

    fun treasureMapUrl(): String = System.getProperty("briravel.treasureMapUrl", startUrl() + "treasure-map")

    fun marketBaseUrl(): String = System.getProperty("briravel.marketUrl", "https://market.briravel.example/")
}
