/*
 * Gives any activity a name taken from its runtime class's simple name, without the package.
 */
package app.device

import android.app.Activity

val Activity.activityName: String
    get() = javaClass.simpleName
