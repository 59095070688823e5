/*
 * Forwards every JDBC Driver call to one FakeDriver held for the wrapper's lifetime, passing
 * results and exceptions through unchanged, so the constructor argument alone decides how it
 * behaves.
 */
package com.valdavio.jdbc.drivers.fakedriver3

import com.valdavio.jdbc.drivers.fakedriver.FakeDriver
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

/**
 * A [Driver] that delegates every call to [wrappedDriver], by default a [FakeDriver] created with (3, 0).
 */
class FakeDriver3Wrapper(
    private val wrappedDriver: FakeDriver = FakeDriver(3, 0),
) : Driver {

    /**
     * A null result comes straight from the wrapped driver; under the Driver contract, that means
     * it did not accept the URL.
     */
    override fun connect(url: String?, info: Properties?): Connection? = wrappedDriver.connect(url, info)

    override fun acceptsURL(url: String?): Boolean = wrappedDriver.acceptsURL(url)

    override fun getPropertyInfo(url: String?, info: Properties?): Array<out DriverPropertyInfo?>? = wrappedDriver.getPropertyInfo(url, info)

    /**
     * Version numbers come from the wrapped driver rather than being fixed here, so they follow
     * whatever it was built with.
     */
    override fun getMajorVersion(): Int = wrappedDriver.getMajorVersion()

    override fun getMinorVersion(): Int = wrappedDriver.getMinorVersion()

    override fun jdbcCompliant(): Boolean = wrappedDriver.jdbcCompliant()

    override fun getParentLogger(): Logger = wrappedDriver.getParentLogger()
}
