package app.ui.connectivity

import io.briravel.app.R

object StringRes {
    val snackbarMessage = R.string.vpn_snackbar_message
}

object AttrRes {
    /** The action bar's height, the extra top inset of the snackbar. */
    val topInset = androidx.appcompat.R.attr.actionBarSize
}
