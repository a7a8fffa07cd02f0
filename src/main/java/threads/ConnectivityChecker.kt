/*
 * Returns true only when the connectivity service exists and reports an active network that is
 * connected; otherwise it returns false.
 */
package threads

import android.content.Context
import android.net.ConnectivityManager

object ConnectivityChecker {
    @Suppress("DEPRECATION")
    fun hasInternet(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
        return manager?.activeNetworkInfo?.isConnected == true
    }
}
