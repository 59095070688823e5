/*
 * Connects the Google BigQuery JDBC driver to BigQueryInterface. It rewrites URLs that start with
 * jdbc:BQDriver to jdbc:bigquery before the base class sees them, and wraps each
 * BigQueryConnection it gets back in BigQueryOfficialConnection. Both getBigQueryTools overloads
 * then read the API client, project and SQL dialect from that wrapper to build BigQueryTools.
 */
package com.valdavio.jdbc.drivers.bigquery

import com.google.cloud.bigquery.jdbc.BigQueryConnection
import com.google.cloud.bigquery.jdbc.BigQueryDriver
import java.sql.Connection
import java.sql.Driver
import java.sql.SQLException
import java.util.Properties
import mu.KotlinLogging

/**
 * File-level logger for this driver's file.
 */
private val logger = KotlinLogging.logger {  }

@Suppress("UNUSED")
class BigQueryOfficialDriver : BigQueryInterface() {
    /**
     * Created once along with this object and returned by every read of bigQueryDriver.
     */
    private val bqDriver = BigQueryDriver()

    override val bigQueryDriver: Driver
        get() = bqDriver

    override fun connect(url: String, info: Properties): BigQueryOfficialConnection? {
        val newUrl = url.replaceFirst("jdbc:BQDriver", "jdbc:bigquery")
        return (super.connect(newUrl, info) as BigQueryConnection?)?.let { BigQueryOfficialConnection(it) }
    }

    /**
     * Uses the same rewrite as connect, so a URL this method accepts is one that connect can also
     * handle.
     */
    override fun acceptsURL(url: String): Boolean {
        val newUrl = url.replaceFirst("jdbc:BQDriver", "jdbc:bigquery")
        return super.acceptsURL(newUrl)
    }

    /**
     * The cast throws unless the connection came from this driver's connect. "__" is replaced
     * before "_", so the catalog "a__b_c" becomes "a:b.c"; in the opposite order "__" would turn
     * into "..".
     */
    override fun getBigQueryTools(connection: Connection, defaultDataSetProjectId: String?, defaultDataSet: String?): BigQueryTools {
        val bqConnection = connection as BigQueryOfficialConnection
        return BigQueryTools(
            apiAdapter = bqConnection.bigquery,
            // The catalog stores ':' as "__" and '.' as "_"
            defaultProjectId = bqConnection.projectId.replace("__", ":").replace("_","."),
            defaultDataSetProjectId = defaultDataSetProjectId,
            defaultDataSet = defaultDataSet,
            useLegacySql = bqConnection.useLegacySql,
            pageSize = DEFAULT_LIST_API_PAGE_SIZE
        )
    }

    /**
     * Opens its own connection through connect, and a null result makes the cast throw. It applies
     * the same project-id translation, but takes the page size from the caller.
     */
    @Throws(SQLException::class)
    override fun getBigQueryTools(jdbcUrl: String, loginProps: Properties, defaultDataSet: String?, pagesize: Int): BigQueryTools {
        val connection = connect(jdbcUrl, loginProps) as BigQueryOfficialConnection
        return BigQueryTools(
            apiAdapter = connection.bigquery,
            defaultProjectId = connection.projectId.replace("__", ":").replace("_","."),
            defaultDataSet = defaultDataSet,
            useLegacySql = connection.useLegacySql,
            pageSize = pagesize
        )
    }

}
