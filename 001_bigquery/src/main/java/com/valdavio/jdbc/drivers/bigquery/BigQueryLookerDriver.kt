/*
 * Builds BigQueryTools from a BQConnection's Bigquery client, project id and legacy SQL flag,
 * taking either a caller's open connection or a fresh one opened from a URL and login properties.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.api.services.bigquery.Bigquery
import java.sql.Connection
import java.sql.Driver
import java.sql.SQLException
import java.util.Properties
import net.starschema.clouddb.jdbc.BQConnection
import net.starschema.clouddb.jdbc.BQDriver

class BigQueryLookerDriver : BigQueryInterface() {
    private val bqDriver = BQDriver()

    override val bigQueryDriver: Driver
        get() = bqDriver

    override fun getBigQueryTools(
        connection: Connection,
        defaultDataSetProjectId: String?,
        defaultDataSet: String?
    ): BigQueryTools {
        // Throws ClassCastException when the connection was not produced by BQDriver.
        val bigQueryConnection = connection as BQConnection
        val bigQuery: Bigquery = bigQueryConnection.bigquery
        // The double underscore is replaced before the single one; in the other order "a__b" would
        // become "a..b". For example "x__y_z" becomes "x:y.z".
        val projectId = bigQueryConnection.projectId
            .replace("__", ":")
            .replace("_", ".")

        return BigQueryTools(
            bigQuery,
            projectId,
            defaultDataSetProjectId,
            defaultDataSet,
            bigQueryConnection.useLegacySql,
            DEFAULT_LIST_API_PAGE_SIZE,
        )
    }

    @Throws(SQLException::class)
    override fun getBigQueryTools(
        jdbcUrl: String,
        loginProps: Properties,
        defaultDataSet: String?,
        pagesize: Int
    ): BigQueryTools {
        // Opens a new connection on every call, which is closed once its client and project are
        // read; the client goes on working without it.
        val connection = connect(jdbcUrl, loginProps)
        // A null from connect makes this cast throw before any tools are built.
        val bq = connection as BQConnection
        val bigQuery: Bigquery = bq.bigquery
        val projectId = bq.projectId
            .replace("__", ":")
            .replace("_", ".")

        // The connection is closed only after the client, project id and legacy flag have been
        // read from it.
        return BigQueryTools(
            bigQuery,
            projectId,
            defaultDataSet,
            bq.useLegacySql,
            pagesize,
        ).also { connection.close() }
    }
}
