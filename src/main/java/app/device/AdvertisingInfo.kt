/*
 * Holds an advertising id and a limit-ad-tracking flag, and both default to null when not
 * supplied.
 */
package app.device

data class AdvertisingInfo(
    val advertisingId: String? = null,
    val isLimitAdTrackingEnabled: Boolean? = null,
)
