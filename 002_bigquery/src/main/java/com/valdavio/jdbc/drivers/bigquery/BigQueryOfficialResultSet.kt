package com.valdavio.jdbc.drivers.bigquery

import java.sql.ResultSet
import java.sql.ResultSetMetaData

/**
 * The ResultSet that BigQueryOfficialStatement hands out. Every call goes to the wrapped set, but
 * getMetaData gives a [BigQueryOfficialResultSetMetaData] over the driver's own metadata, so
 * callers can ask for a column's mode.
 */
class BigQueryOfficialResultSet(private val resultSet: ResultSet) : ResultSet by resultSet {
    /**
     * This builds a new wrapper over the wrapped set's metadata on each call.
     */
    override fun getMetaData(): ResultSetMetaData = BigQueryOfficialResultSetMetaData(resultSet.metaData)
}
