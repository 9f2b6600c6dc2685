/*
 * Base interceptor that derives a host and port from the address search server URL, falling back
 * to the main service address and port from resources.
 */
package api.interceptors

import app.search2.AddressSearchManager
import com.zenrenix.taxophone.R
import com.zenrenix.taxophone.TaxophoneApplication
import okhttp3.Interceptor

abstract class ServerAddressBase : Interceptor {
    //true - использовать адрес и порт из адреса сервера поиска адресов
    var isCustomServerEnabled = false

    /**
     * Takes the first run of host, colon and digits in the URL; "abc:8080" gives the groups "abc"
     * and "8080".
     */
    private val addressPattern by lazy {
        """([^:]+):(\d+)""".toRegex()
    }

    protected val serverAddress: String
        get() {
            val address = AddressSearchManager.getInstance().serverUrl

            if (address != null && address.isNotEmpty()) {
                // With no match, as for "abc" alone, the resource address is returned.
                val result = addressPattern.find(address)
                val hostName = result?.groupValues?.get(1)

                hostName?.let {
                    return it
                }
            }

            return TaxophoneApplication.getApplication().getString(R.string.service_address)
        }


    protected val serverPort: Int
        get() {
            var port: String?

            val address = AddressSearchManager.getInstance().serverUrl

            if (address != null && address.isNotEmpty()) {
                val result = addressPattern.find(address)
                port = result?.groupValues?.get(2)

                port?.let {
                    return Integer.valueOf(it)
                }
            }

            // The fallback port string is parsed as it is, without trimming.
            port = TaxophoneApplication.getApplication().getString(R.string.service_port)

            return Integer.valueOf(port)
        }
}
