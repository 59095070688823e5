package com.valdavio.jdbc.drivers.prestosql

import io.prestosql.jdbc.PrestoDriver
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.util.Properties
import java.util.logging.Logger

/** Wrapper JDBC Driver to use PrestoSQL with Looker  */
class PrestoSqlWrapper : Driver {
    @Throws(SQLException::class)
    override fun connect(url: String, info: Properties): Connection? {
        // The match is exact and case-sensitive, so a missing property or "TRUE" also strips the
        // credentials; the removal edits the caller's Properties object itself.
        if (info.getProperty("SSL") != "true") {
            // Credentials are only passed on when SSL is enabled
            info.remove("username")
            info.remove("password")
        }

        // The underlying driver expects a "presto" URL instead of "prestosql"
        return driver.connect(url.replaceFirst("prestosql".toRegex(), "presto"), info)
    }

    @Throws(SQLException::class)
    override fun acceptsURL(url: String): Boolean {
        // The URL is forwarded unchanged here, unlike in connect.
        return driver.acceptsURL(url)
    }

    @Throws(SQLException::class)
    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> {
        return driver.getPropertyInfo(url, info)
    }

    override fun getMajorVersion(): Int {
        return driver.getMajorVersion()
    }

    override fun getMinorVersion(): Int {
        return driver.getMinorVersion()
    }

    override fun jdbcCompliant(): Boolean {
        return driver.jdbcCompliant()

    }

    override fun getParentLogger(): Logger {
        return driver.getParentLogger()
    }

    companion object {
        /**
         * Created once with the companion object and shared by every wrapper instance.
         */
        private val driver = PrestoDriver()
    }
}
