/*
 * ConnectorProvider subscribers receive this handle and call get for the connector.
 */
package analytics2.provider;

import analytics2.connector.AnalyticsConnector;

/** The connector once it is available. */
public interface ConnectorHandle {
    AnalyticsConnector get();
}
