package app.ui.connectivity

import android.os.Bundle
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import com.google.android.material.snackbar.Snackbar
import io.briravel.app.R
import io.briravel.base_android.BaseActivity
import units.dp

/**
 * Base activity that tracks, through [ConnectivityLiveData], whether the active network is a VPN
 * and shows a styled snackbar in that case.
 */
abstract class ConnectivityActivity : BaseActivity() {

    private lateinit var connectivity: ConnectivityLiveData
    var isVpnConnect: Boolean = false
        private set
    private var firstResume = true

    /**
     * Shows the message only while the last observed value is true; otherwise the freshly made
     * snackbar is dismissed rather than shown.
     */
    protected open fun showSnackbar() {
        val snackbar = Snackbar.make(
            findViewById(android.R.id.content),
            getString(R.string.vpn_snackbar_message),
            Snackbar.LENGTH_LONG,
        )

        if (isVpnConnect) {
            val view = snackbar.view

            val tv: TextView = view.findViewById(com.google.android.material.R.id.snackbar_text)
            tv.textAlignment = View.TEXT_ALIGNMENT_CENTER
            tv.typeface = ResourcesCompat.getFont(this, R.font.snackbar_font)

            val layoutParams = view.layoutParams as FrameLayout.LayoutParams
            // Extra top offset taken from the theme attribute, if it resolves.
            val typedValue = TypedValue()
            val topInset = if (theme.resolveAttribute(androidx.appcompat.R.attr.actionBarSize, typedValue, true)) {
                TypedValue.complexToDimensionPixelSize(typedValue.data, resources.displayMetrics)
            } else {
                0
            }
            // The top margin stacks the theme inset on a fixed gap; if dp(22) gives 66px, a 48px
            // inset yields a 114px top margin.
            layoutParams.setMargins(dp(12), topInset + dp(22), dp(12), 0)
            // Top gravity is why the offset goes into the top margin, not the bottom.
            layoutParams.gravity = Gravity.TOP or Gravity.CENTER_HORIZONTAL
            // Reassigning the params is what applies the changed margins and gravity to the view.
            view.layoutParams = layoutParams

            snackbar.show()
        } else {
            snackbar.dismiss()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        connectivity = ConnectivityLiveData(this)
        // With the activity as owner, isVpnConnect is updated only while the activity is at least
        // started.
        connectivity.observe(this) { isConnected: Boolean ->
            isVpnConnect = isConnected
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onResume() {
        super.onResume()
        firstResume = false
    }
}
