/*
 * Stand-in for the Denodo VDP JDBC driver, which is not on Maven Central. It accepts
 * `jdbc:vdb://host:port/db` URLs and hands them on to an in-memory H2 database named db; host and
 * port are not used.
 */
package com.denodo.vdp.jdbc

import java.sql.Connection
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class Driver : java.sql.Driver {
    private val h2Driver = org.h2.Driver()

    /** Null for a URL that is not a `jdbc:vdb://host:port/db` one, as the Driver contract asks. */
    override fun connect(url: String, info: Properties): Connection? {
        val database = URL_PATTERN.find(url)?.groupValues?.get(1) ?: return null
        // DB_CLOSE_DELAY=-1 keeps each db's data across connections until the JVM exits.
        return h2Driver.connect("jdbc:h2:mem:$database;DB_CLOSE_DELAY=-1", info)
    }

    override fun acceptsURL(url: String): Boolean = URL_PATTERN.containsMatchIn(url)

    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> = emptyArray()

    override fun getMajorVersion(): Int = 8

    override fun getMinorVersion(): Int = 0

    override fun jdbcCompliant(): Boolean = false

    override fun getParentLogger(): Logger = Logger.getLogger("com.denodo.vdp.jdbc")

    companion object {
        private val URL_PATTERN = Regex("^jdbc:vdb://[^/]+/([^/?;]+)")
    }
}
