package com.valdavio.jdbc.drivers.spanner

import com.google.cloud.spanner.jdbc.JdbcDriver
import com.google.cloud.spanner.jdbc.SpannerJDBCShim
import java.sql.Connection
import java.sql.Driver
import java.util.Properties

/**
 * Subclasses JdbcDriver so it can be registered as a java.sql.Driver.
 */
class SpannerJDBCWrapper : JdbcDriver(), Driver {

    private val driver = JdbcDriver()

    /**
     * Delegates to SpannerJDBCShim instead of the inherited connect; a URL that is not a Spanner
     * one gives null.
     */
    override fun connect(url: String, loginProps: Properties): Connection? = SpannerJDBCShim.createConnection(url, loginProps)
}
