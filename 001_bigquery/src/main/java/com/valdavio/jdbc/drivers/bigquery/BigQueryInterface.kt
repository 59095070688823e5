package com.valdavio.jdbc.drivers.bigquery

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.util.Properties
import java.util.logging.Logger

/**
 * A wrapper driver that delegates every [Driver] call to [bigQueryDriver].
 */
abstract class BigQueryInterface : Driver {
    companion object {
        /**
         * Page size used by the connection-based getBigQueryTools, which takes no page size
         * argument.
         */
        const val DEFAULT_LIST_API_PAGE_SIZE: Int = 1_000
    }

    /**
     * Every Driver method below forwards to this driver, so versions, URL acceptance and logging
     * all come from it.
     */
    abstract val bigQueryDriver: Driver

    /**
     * Builds tools from an already open connection; defaultDataSetProjectId may differ from the
     * connection's own project.
     */
    abstract fun getBigQueryTools(
        connection: Connection,
        defaultDataSetProjectId: String?,
        defaultDataSet: String?
    ): BigQueryTools

    /**
     * Create a BigQueryTools class to retrieve information on the table.
     *
     * @param jdbcUrl the JDBC connect String.
     * @param loginProps the loginProps containing the credentials.
     * @param defaultDataSet the name of the dataset that may be used when interacting with the table.
     * @param pagesize the number of items requested per page from the list APIs.
     */
    @Throws(SQLException::class)
    abstract fun getBigQueryTools(
        jdbcUrl: String,
        loginProps: Properties,
        defaultDataSet: String?,
        pagesize: Int,
    ): BigQueryTools

    /**
     * Goes through connect, so a subclass overriding connect also changes what this returns.
     */
    @Throws(SQLException::class)
    fun getBQConnection(jdbcUrl: String, loginProps: Properties): Connection? {
        return this.connect(jdbcUrl, loginProps)
    }

    @Throws(SQLException::class)
    override fun connect(url: String, info: Properties): Connection? {
        // Per the JDBC contract a driver returns null for a URL it does not accept; that result is
        // passed through unchanged.
        return bigQueryDriver.connect(url, info)
    }

    @Throws(SQLException::class)
    override fun acceptsURL(url: String): Boolean {
        return bigQueryDriver.acceptsURL(url)
    }

    @Throws(SQLException::class)
    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> {
        return bigQueryDriver.getPropertyInfo(url, info)
    }

    override fun getMajorVersion(): Int {
        return bigQueryDriver.majorVersion
    }

    override fun getMinorVersion(): Int {
        return bigQueryDriver.minorVersion
    }

    override fun jdbcCompliant(): Boolean {
        return bigQueryDriver.jdbcCompliant()
    }

    /**
     * Throws SQLFeatureNotSupportedException when the delegate does not support a parent logger.
     */
    @Throws(SQLFeatureNotSupportedException::class)
    override fun getParentLogger(): Logger {
        return bigQueryDriver.parentLogger
    }
}
