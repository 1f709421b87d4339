/*
 * Publishes whether the active network is a VPN as LiveData. While the LiveData has active
 * observers, a system network callback re-checks the active network on each availability change
 * and posts the result. Once it has none, the callback is unregistered.
 */
package app.ui.connectivity

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import androidx.lifecycle.LiveData

class ConnectivityLiveData(private val context: Context) : LiveData<Boolean>() {

    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Both callbacks re-query the active network instead of inspecting the passed network, since
     * losing one network can leave another active.
     */
    private val networkCallback: ConnectivityManager.NetworkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            // Uses postValue because ConnectivityManager delivers these callbacks off the main
            // thread.
            postValue(checkActiveNetwork())
        }

        override fun onLost(network: Network) {
            postValue(checkActiveNetwork())
        }
    }

    /** True when the active network is a VPN. */
    private fun checkActiveNetwork(): Boolean {
        // With no active network, the result is false.
        val network = connectivityManager.activeNetwork ?: return false
        val capabilities = connectivityManager.getNetworkCapabilities(network)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    private fun registerNetworkCallback() {
        val request = NetworkRequest.Builder().build()
        connectivityManager.registerNetworkCallback(request, networkCallback)
    }

    override fun onActive() {
        super.onActive()
        registerNetworkCallback()
        // Posts the current state at once, so new observers get a value without waiting for a
        // network change.
        postValue(checkActiveNetwork())
    }

    override fun onInactive() {
        super.onInactive()
        connectivityManager.unregisterNetworkCallback(networkCallback)
    }
}
