/*
 * Gives subclasses the connection-check timeout, read from the check_connection_timeout integer
 * resource on every call.
 */
package app.network;

import com.zenrenix.taxophone.R;
import com.zenrenix.taxophone.TaxophoneApplication;

public abstract class ConnectionTimeoutProvider {

    protected int getConnectionTimeout() {
        return TaxophoneApplication.instance().getResources().getInteger(R.integer.check_connection_timeout);
    }
}
