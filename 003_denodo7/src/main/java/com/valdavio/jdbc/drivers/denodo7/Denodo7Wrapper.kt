/*
 * Lets Denodo's JDBC driver accept URLs that carry a "denodo7" prefix. connect rewrites that
 * prefix to "vdb" before delegating, and every other Driver method passes straight through to a
 * single wrapped driver instance.
 */
package com.valdavio.jdbc.drivers.denodo7

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.sql.SQLFeatureNotSupportedException
import java.util.Properties
import java.util.logging.Logger

class Denodo7Wrapper() : Driver {
    /**
     * Created once per wrapper instance; every method below delegates to this same object.
     */
    private val wrappedDriver = com.denodo.vdp.jdbc.Driver()
    @Throws(SQLException::class)
    override fun connect(url: String, info: Properties): Connection? {
        // The wrapped Denodo driver expects its own "vdb" URL scheme
        val fixedUrl = url.replaceFirst("denodo7".toRegex(), "vdb")
        return wrappedDriver.connect(fixedUrl, info)
    }

    @Throws(SQLException::class)
    override fun acceptsURL(url: String): Boolean {
        // The URL is checked as given, without the rewrite that connect applies.
        return wrappedDriver.acceptsURL(url)
    }

    @Throws(SQLException::class)
    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> {
        return wrappedDriver.getPropertyInfo(url, info)
    }

    override fun getMajorVersion(): Int {
        return wrappedDriver.getMajorVersion()
    }

    override fun getMinorVersion(): Int {
        return wrappedDriver.getMinorVersion()
    }

    override fun jdbcCompliant(): Boolean {
        return wrappedDriver.jdbcCompliant()
    }

    @Throws(SQLFeatureNotSupportedException::class)
    override fun getParentLogger(): Logger {
        return wrappedDriver.getParentLogger()
    }
}
