/*
 * Reads device facts: CPU ABI, build brand, manufacturer, model and OS strings, SDK level, display
 * density, orientation, screen size and a root heuristic. Build strings pass through sanitize
 * before they are returned. Density and orientation return null if resource access throws. Each
 * call reads fresh values, and nothing is cached.
 */
package app.device

import android.content.Context
import android.content.res.Configuration
import android.graphics.Point
import android.os.Build
import android.util.DisplayMetrics
import reflection.readStaticField
import java.io.File

class DeviceInfo(
    private val context: Context,
) {
    /**
     * Any reflection failure, including a value that is not a String, becomes null.
     */
    private fun getLegacyCpuAbi(): String? {
        return runCatching {
            @Suppress("DEPRECATION")
            readStaticField("android.os.Build", "CPU_ABI") as String
        }.getOrNull()
    }

    /**
     * Takes the first entry of the reflectively read SUPPORTED_ABIS. If that read fails or gives a
     * null or empty array, it falls back to the legacy CPU_ABI field, and a null from there still
     * goes into sanitize.
     */
    fun getPrimaryAbi(): String {
        val supportedAbis =
            runCatching {
                readStaticField("android.os.Build", "SUPPORTED_ABIS") as Array<String?>
            }.getOrNull()
        return if (!supportedAbis.isNullOrEmpty()) {
            sanitize(supportedAbis[0])
        } else {
            sanitize(getLegacyCpuAbi())
        }
    }

    fun getBrand(): String = sanitize(Build.BRAND)

    fun getManufacturer(): String = sanitize(Build.MANUFACTURER)

    fun getModel(): String = sanitize(Build.MODEL)

    fun getOsVersion(): String = sanitize(Build.VERSION.RELEASE)

    fun getSdkVersion(): Int = Build.VERSION.SDK_INT

    fun getDisplayDensity(): Int? {
        return try {
            context.resources.displayMetrics.densityDpi
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Orientation values other than landscape or portrait, such as undefined, map to "unknown".
     */
    fun getOrientation(): String? {
        return try {
            when (context.resources.configuration.orientation) {
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                else -> "unknown"
            }
        } catch (_: Throwable) {
            null
        }
    }

    /**
     * Width and height are in pixels from the display metrics. Unlike density and orientation,
     * this has no exception handling.
     */
    fun getScreenSize(): Point {
        val metrics: DisplayMetrics = context.resources.displayMetrics
        return Point(metrics.widthPixels, metrics.heightPixels)
    }

    /**
     * Returns true on the first hit: "test-keys" in the build tags, then any listed su path that
     * exists. A path check that throws is skipped, not counted.
     */
    fun isRooted(): Boolean {
        val buildTags = Build.TAGS
        if (buildTags != null && buildTags.contains("test-keys")) {
            return true
        }

        val suPaths =
            arrayOf(
                "/data/local/bin/su",
                "/data/local/su",
                "/data/local/xbin/su",
                "/sbin/su",
                "/su/bin",
                "/su/bin/su",
                "/system/app/SuperSU",
                "/system/app/SuperSU.apk",
                "/system/app/Superuser",
                "/system/app/Superuser.apk",
                "/system/bin/failsafe/su",
                "/system/bin/su",
                "/system/sd/xbin/su",
                "/system/xbin/daemonsu",
                "/system/xbin/su",
            )

        for (path in suPaths) {
            try {
                if (File(path).exists()) {
                    return true
                }
            } catch (_: Exception) {
                // Ignore.
            }
        }

        return false
    }
}
