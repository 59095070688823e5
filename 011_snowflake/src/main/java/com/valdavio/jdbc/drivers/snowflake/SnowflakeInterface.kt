/*
 * Implements the JDBC Driver interface by forwarding every call to one wrapped SnowflakeDriver,
 * and adds a getter that hands out the CSV and table helpers.
 */
package com.valdavio.jdbc.drivers.snowflake

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger
import net.snowflake.client.jdbc.SnowflakeDriver

/**
 * Wrapper around Snowflake's JDBC driver that also provides the Snowflake helper tools
 */
class SnowflakeInterface : Driver {

    /**
     * Each wrapper builds its own driver instance, and all Driver methods below delegate to it.
     */
    private val sfDriver: SnowflakeDriver = SnowflakeDriver()

    /**
     * Returns a new SnowflakeTools on each call; it keeps no fields.
     */
    fun getSnowflakeTools(): SnowflakeTools { return SnowflakeTools() }

    /**
     * The nullable result is passed through, since a JDBC driver returns null for a URL it does
     * not accept.
     */
    override fun connect(url: String, info: Properties): Connection? {
        return sfDriver.connect(url, info)
    }

    override fun acceptsURL(url: String): Boolean {
        return sfDriver.acceptsURL(url)
    }

    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> {
        return sfDriver.getPropertyInfo(url, info)
    }

    override fun getMajorVersion(): Int {
        return sfDriver.getMajorVersion()
    }

    override fun getMinorVersion(): Int {
        return sfDriver.getMinorVersion()
    }

    override fun jdbcCompliant(): Boolean {
        return sfDriver.jdbcCompliant()
    }

    override fun getParentLogger(): Logger {
        return sfDriver.getParentLogger()
    }
}
