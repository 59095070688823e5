/*
 * A JDBC Driver that hands each Driver call straight to a wrapped FakeDriver, built as
 * FakeDriver(2, 0) unless another is passed in. It adds no logic, so its results, nulls and
 * exceptions are the wrapped driver's.
 */
package com.valdavio.jdbc.drivers.fakedriver2

import com.valdavio.jdbc.drivers.fakedriver.FakeDriver
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

class FakeDriver2Wrapper(private val wrappedDriver: FakeDriver = FakeDriver(2, 0)) : Driver {
    /**
     * Returns null when the wrapped driver does, following the Driver contract.
     */
    override fun connect(url: String?, info: Properties?): Connection? =
        wrappedDriver.connect(url, info)

    override fun acceptsURL(url: String?): Boolean = wrappedDriver.acceptsURL(url)

    override fun getPropertyInfo(
        url: String?,
        info: Properties?
    ): Array<DriverPropertyInfo>? = wrappedDriver.getPropertyInfo(url, info)

    /**
     * Kotlin property access reads the wrapped driver's getMajorVersion() and getMinorVersion().
     */
    override fun getMajorVersion(): Int = wrappedDriver.majorVersion

    override fun getMinorVersion(): Int = wrappedDriver.minorVersion

    override fun jdbcCompliant(): Boolean = wrappedDriver.jdbcCompliant()

    override fun getParentLogger(): Logger? = wrappedDriver.parentLogger
}
