// Stand-in for JetpackMvvm's network-state manager (not served on Maven Central): a LiveData of the
// connection state, fed by a connectivity receiver that the first observer registers.
package me.hgj.jetpackmvvm.network.manager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer

class NetState(val isSuccess: Boolean)

class NetStateLiveData : MutableLiveData<NetState>() {
    private var context: Context? = null
    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            value = read(context)
        }
    }

    @Suppress("DEPRECATION")
    private fun read(context: Context) = NetState(
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo?.isConnected == true
    )

    /** Observes for the fragment's lifecycle; the current state is delivered at once. */
    fun observeInFragment(fragment: Fragment, observer: Observer<NetState>) {
        val app = fragment.requireContext().applicationContext
        if (context !== app) {
            context = app
            @Suppress("DEPRECATION")
            app.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
            value = read(app)
        }
        observe(fragment, observer)
    }
}

class NetworkStateManager private constructor() {
    val mNetworkStateCallback = NetStateLiveData()

    companion object {
        val instance by lazy { NetworkStateManager() }
    }
}
