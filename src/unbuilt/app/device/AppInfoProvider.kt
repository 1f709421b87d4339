/*
 * Reads install and version details about an Android package, by default this app's own, through
 * the system package manager. Each public getter runs its own lookup and turns a missing package
 * into null, or into a fixed default for the installer name and the new-install check.
 * getAppDetails combines one package lookup with a second installer lookup made inside
 * buildAppDetails. Nothing is kept between calls except the context.
 */
package app.device

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle

/**
 * Nothing is cached, so each call reflects the package manager at that moment.
 */
class AppInfoProvider(
    private val context: Context,
) {
    /**
     * Returns null when the package is not found by the package manager.
     */
    fun getAppDetails(packageName: String = context.packageName): AppDetails? {
        return try {
            // Only the package lookup's not-found failure reaches this catch, because the
            // installer lookup inside buildAppDetails catches its own and returns "direct".
            buildAppDetails(context.packageManager.getPackageInfoCompat(packageName))
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * A null packageName means this app's own package, as in the other getters.
     */
    fun getMinSdkVersion(packageName: String? = null): Int? {
        // A null package manager ends the call before any lookup and gives the same null as a
        // missing package.
        val packageManager = context.packageManager ?: return null
        return try {
            // ApplicationInfo.minSdkVersion exists only from API 24, so older devices get null.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                packageManager.getPackageInfoCompat(
                    packageName ?: context.packageName,
                )?.applicationInfo?.minSdkVersion
            } else {
                null
            }
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Unlike the minimum SDK, targetSdkVersion has no API-level gate, so every device takes the
     * lookup path.
     */
    fun getTargetSdkVersion(packageName: String? = null): Int? {
        val packageManager = context.packageManager ?: return null
        return try {
            packageManager.getPackageInfoCompat(
                packageName ?: context.packageName,
            )?.applicationInfo?.targetSdkVersion
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getVersionName(packageName: String? = null): String? {
        val packageManager = context.packageManager ?: return null
        return try {
            // Flags are passed as 0 here, while the other lookups take the helper's default.
            packageManager.getPackageInfoCompat(
                packageName ?: context.packageName,
                0,
            )?.versionName
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    fun getVersionCode(packageName: String? = null): Long? {
        // There is no early return here. The safe calls carry a null package manager through to a
        // null result instead.
        val packageManager = context.packageManager
        return try {
            // longVersionCode exists from API 28. Older devices widen the int versionCode.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                packageManager?.getPackageInfoCompat(packageName ?: context.packageName)?.longVersionCode
            } else {
                // For example, an int versionCode of 42 comes back as 42L, the same type that API
                // 28 and later return.
                @Suppress("DEPRECATION")
                packageManager?.getPackageInfoCompat(packageName ?: context.packageName)?.versionCode?.toLong()
            }
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Falls back to "direct" when no installer is recorded, the package is not installed or
     * IllegalArgumentException is thrown.
     */
    fun getInstallerPackageName(packageName: String): String {
        return try {
            // The elvis after the if-else covers both branches, so a null installer from either
            // API becomes "direct".
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                context.packageManager.getInstallSourceInfo(packageName).installingPackageName
            } else {
                @Suppress("DEPRECATION")
                context.packageManager.getInstallerPackageName(packageName)
            } ?: "direct"
        } catch (exception: IllegalArgumentException) {
            "direct"
        } catch (exception: PackageManager.NameNotFoundException) {
            "direct"
        }
    }

    fun getMetaData(packageName: String? = null): Bundle? {
        val packageManager = context.packageManager
        return try {
            // GET_META_DATA is needed for metaData to be filled in. Without it the bundle is null
            // even when the app declares entries.
            packageManager?.getApplicationInfoCompat(
                packageName ?: context.packageName,
                PackageManager.GET_META_DATA,
            )?.metaData
        } catch (exception: PackageManager.NameNotFoundException) {
            null
        }
    }

    /**
     * Only this app's own package is checked. For example, firstInstallTime 1000 and
     * lastUpdateTime 1000 give true, and once an update sets lastUpdateTime to 5000 the result is
     * false.
     */
    fun isNewInstall(): Boolean {
        return try {
            val info = context.packageManager.getPackageInfoCompat(
                context.packageName,
            )
            // Equal times mean no update since install. A missing package also counts as new.
            info.firstInstallTime == info.lastUpdateTime
        } catch (exception: PackageManager.NameNotFoundException) {
            true
        }
    }

    /**
     * installerPackageName comes from a separate lookup, so it can be "direct" here too.
     */
    private fun buildAppDetails(info: PackageInfo): AppDetails {
        // The name comes from the returned PackageInfo, not from the caller's argument, and it
        // drives the installer lookup below.
        val packageName = info.packageName
        return AppDetails(
            packageName = packageName,
            packageVersion = info.versionName,
            installerPackageName = getInstallerPackageName(packageName),
            firstInstallTime = info.firstInstallTime,
            lastUpdateTime = info.lastUpdateTime,
            applicationName = context.packageManager.getApplicationLabel(info.applicationInfo).toString(),
        )
    }
}
