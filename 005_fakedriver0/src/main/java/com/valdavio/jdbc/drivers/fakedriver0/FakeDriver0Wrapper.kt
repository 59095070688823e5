/*
 * Exposes a java.sql.Driver whose every method forwards unchanged to a wrapped FakeDriver, by
 * default one built as FakeDriver(0, 0). It keeps no state beyond that reference, so URL
 * acceptance, versions and logging all come from the wrapped instance.
 */
package com.valdavio.jdbc.drivers.fakedriver0

import com.valdavio.jdbc.drivers.fakedriver.FakeDriver
import java.sql.Connection
import java.sql.Driver
import java.sql.DriverPropertyInfo
import java.util.Properties
import java.util.logging.Logger

/**
 * Just a test driver
 */

class FakeDriver0Wrapper(
    private val wrappedDriver: FakeDriver = FakeDriver(0, 0)
) : Driver {

    /**
     * A null from the wrapped driver passes straight through; under the Driver contract it means
     * the URL is not handled.
     */
    override fun connect(url: String, info: Properties): Connection? {
        return wrappedDriver.connect(url, info)
    }

    override fun acceptsURL(url: String): Boolean {
        return wrappedDriver.acceptsURL(url)
    }

    override fun getPropertyInfo(url: String, info: Properties): Array<DriverPropertyInfo> {
        return wrappedDriver.getPropertyInfo(url, info)
    }

    override fun getMajorVersion(): Int {
        return wrappedDriver.majorVersion
    }

    override fun getMinorVersion(): Int {
        return wrappedDriver.minorVersion
    }

    override fun jdbcCompliant(): Boolean {
        return wrappedDriver.jdbcCompliant()
    }

    override fun getParentLogger(): Logger {
        return wrappedDriver.parentLogger
    }
}
