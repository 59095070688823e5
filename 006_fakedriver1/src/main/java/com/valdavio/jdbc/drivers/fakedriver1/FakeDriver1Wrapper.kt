/*
 * Implements the JDBC Driver interface by passing each call unchanged to a wrapped FakeDriver,
 * built by default with the arguments 1 and 0. It keeps no state besides that instance and returns
 * its results as they are.
 */
package com.valdavio.jdbc.drivers.fakedriver1

import com.valdavio.jdbc.drivers.fakedriver.FakeDriver
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

/**
 * Because every constructor parameter has a default, Kotlin also emits a no-argument constructor,
 * which reflective loaders such as ServiceLoader need.
 */
class FakeDriver1Wrapper(private val wrappedDriver: FakeDriver = FakeDriver(1, 0)) : Driver {

    /**
     * A null from the wrapped driver passes through; under JDBC that means the URL is not one this
     * driver handles.
     */
    override fun connect(url: String?, info: Properties?): Connection? {
        return wrappedDriver.connect(url, info)
    }

    override fun acceptsURL(url: String?): Boolean {
        return wrappedDriver.acceptsURL(url)
    }

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo>? {
        return wrappedDriver.getPropertyInfo(url, info)
    }

    /**
     * The version numbers come from the wrapped instance, so they change only with its constructor
     * arguments.
     */
    override fun getMajorVersion(): Int {
        return wrappedDriver.majorVersion
    }

    override fun getMinorVersion(): Int {
        return wrappedDriver.minorVersion
    }

    override fun jdbcCompliant(): Boolean {
        return wrappedDriver.jdbcCompliant()
    }

    override fun getParentLogger(): Logger? {
        return wrappedDriver.parentLogger
    }
}
