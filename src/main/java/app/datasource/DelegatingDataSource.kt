/*
 * Adapts a suspend function into a DataSource by forwarding every produce request to it.
 */
package app.datasource

import data.DataRequest
import data.DataSource

class DelegatingDataSource(private val produceNewData: suspend (DataRequest) -> Any) : DataSource {

    override suspend fun produce(request: DataRequest): Any = produceNewData(request)
}
