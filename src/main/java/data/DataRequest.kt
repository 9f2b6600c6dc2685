package data

/**
 * What a DataSource is asked to produce; each source knows the requests it serves.
 */
interface DataRequest
