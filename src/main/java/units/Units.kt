package units

import android.content.Context

/** Converts density-independent pixels to pixels. */
fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()
