package app.datasource

import callbacks.BooleanCallback
import data.DataRequest
import data.DataSource

/**
 * Every produce call is forwarded to the callback given at construction, with the request passed
 * unchanged.
 */
class DelegatingDataSource(private val produceNewData: BooleanCallback) : DataSource {

    override suspend fun produce(request: DataRequest): Any = produceNewData(request)
}
