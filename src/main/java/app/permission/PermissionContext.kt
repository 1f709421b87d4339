/*
 * Thin FragmentActivity extensions that forward permission checks, permission requests and
 * rationale queries to the AndroidX compat helpers, with the activity as the context.
 */
package app.permission

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity

fun FragmentActivity.checkSelfPermissionCompat(permission: String): Int {
    return ContextCompat.checkSelfPermission(this, permission)
}

fun FragmentActivity.requestPermissionsCompat(
    permissionsArray: Array<String>,
    requestCode: Int,
) {
    // The grant result arrives later through the activity's permission-result callback, carrying
    // this requestCode.
    ActivityCompat.requestPermissions(this, permissionsArray, requestCode)
}

fun FragmentActivity.shouldShowRationale(permission: String): Boolean {
    return ActivityCompat.shouldShowRequestPermissionRationale(this, permission)
}
