package ids

object ViewIdRes {
    /** The Snackbar's own message view. */
    val snackbarText = com.google.android.material.R.id.snackbar_text
}
