package com.google.cloud.spanner.jdbc

import com.google.cloud.spanner.SpannerException
import java.sql.Connection
import java.sql.SQLWarning
import java.util.Properties

/**
 * Opens Spanner connections the way JdbcDriver.connect does, through this package's non-public
 * option builder and JdbcConnection constructor, which is why it lives in this package.
 */
object SpannerJDBCShim {

    /**
     * The Spanner connection for the URL and properties, or null when the URL is not a
     * `jdbc:cloudspanner` or `jdbc:spanner` one.
     */
    @JvmStatic
    fun createConnection(url: String, properties: Properties): Connection? {
        // Only these two prefixes are Spanner URLs; any other URL gives null, so another driver
        // can take it.
        if (!url.startsWith("jdbc:cloudspanner") && !url.startsWith("jdbc:spanner")) return null
        try {
            JdbcDriver.maybeAddUserAgent(properties)
            val connectionUri = JdbcDriver.appendPropertiesToUrl(url.substring("jdbc:".length), properties)
            val options = JdbcDriver.buildConnectionOptions(connectionUri, properties)
            val connection = JdbcConnection(url, options)
            options.warnings?.let { connection.pushWarning(SQLWarning(it)) }
            return connection
        } catch (e: SpannerException) {
            // Callers get the SQLException JDBC expects, not the Spanner one.
            throw JdbcSqlExceptionFactory.of(e)
        }
    }
}
