package resources

import io.briravel.app.R

object FontRes {
    val snackbarFont = R.font.snackbar_font
}
