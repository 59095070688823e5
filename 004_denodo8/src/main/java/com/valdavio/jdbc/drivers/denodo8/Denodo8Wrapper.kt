/*
 * Wraps one Denodo JDBC driver instance behind java.sql.Driver, forwarding every call to it and
 * changing only the URL that connect passes on.
 */
package com.valdavio.jdbc.drivers.denodo8

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class Denodo8Wrapper : Driver {
    private val wrappedDriver = com.denodo.vdp.jdbc.Driver()

    override fun connect(url: String, info: Properties): Connection? {
        // The wrapped Denodo driver expects the "vdb" subprotocol
        val vdbUrl = url.replaceFirst("denodo8".toRegex(), "vdb")
        return wrappedDriver.connect(vdbUrl, info)
    }

    /**
     * Receives the URL as given, without the rewrite that connect applies.
     */
    override fun acceptsURL(url: String): Boolean = wrappedDriver.acceptsURL(url)

    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> =
        wrappedDriver.getPropertyInfo(url, info)

    override fun getMajorVersion(): Int = wrappedDriver.majorVersion

    override fun getMinorVersion(): Int = wrappedDriver.minorVersion

    override fun jdbcCompliant(): Boolean = wrappedDriver.jdbcCompliant()

    override fun getParentLogger(): Logger = wrappedDriver.parentLogger
}
