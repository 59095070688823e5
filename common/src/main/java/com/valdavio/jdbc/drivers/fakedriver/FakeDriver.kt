package com.valdavio.jdbc.drivers.fakedriver

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.sql.SQLException
import java.util.Properties
import java.util.logging.Logger
import org.h2.Driver as H2Driver

/**
 * A plain test driver that reports the versions it is built with. It accepts `jdbc:fakedriver:`
 * URLs and hands the rest of the URL to an in-memory H2 database, so `jdbc:fakedriver:db1` opens
 * `jdbc:h2:mem:db1`; connect gives null for any other URL.
 */
class FakeDriver(private val major: Int, private val minor: Int) : Driver {
    /**
     * Each name after the prefix is its own H2 in-memory database, which lives while a connection
     * to it is open.
     */
    private val h2Driver = H2Driver()

    @Throws(SQLException::class)
    override fun connect(url: String?, info: Properties?): Connection? {
        if (!acceptsURL(url)) return null
        // `url!!` holds because acceptsURL is false for null; null properties become empty ones
        // for H2.
        return h2Driver.connect("jdbc:h2:mem:" + url!!.removePrefix(PREFIX), info ?: Properties())
    }

    /**
     * `== true` turns a null URL into false.
     */
    override fun acceptsURL(url: String?): Boolean = url?.startsWith(PREFIX) == true

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = major

    override fun getMinorVersion(): Int = minor

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = Logger.getLogger(FakeDriver::class.java.packageName)

    companion object {
        private const val PREFIX = "jdbc:fakedriver:"
    }
}
