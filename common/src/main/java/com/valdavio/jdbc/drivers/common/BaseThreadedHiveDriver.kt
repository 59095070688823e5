package com.valdavio.jdbc.drivers.common

import java.sql.Connection
import java.sql.Driver
import java.sql.DriverManager
import java.sql.DriverPropertyInfo
import java.sql.SQLTimeoutException
import java.util.Properties
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.logging.Logger

/**
 * A Driver whose calls go to the driver that [getDriver] gives. HiveDriver 1.x ignores
 * DriverManager's login timeout, so connect runs on a thread of its own and waits at most
 * `DriverManager.getLoginTimeout()` seconds when that is set, then gives up with
 * SQLTimeoutException. An SQLException thrown on that thread comes out as it is.
 */
abstract class BaseThreadedHiveDriver : Driver {

    /**
     * The driver every call goes to; connect asks for it once per call.
     */
    abstract fun getDriver(): Driver

    override fun connect(url: String?, info: Properties?): Connection? {
        val driver = getDriver()
        // getDriver runs on the caller's thread, so its own failures throw here and not inside the
        // task.
        val task = FutureTask { driver.connect(url, info) }
        // A daemon thread, so a connect that never returns does not keep the JVM from exiting.
        Thread(task, "hive-connect").apply { isDaemon = true }.start()
        val timeout = DriverManager.getLoginTimeout()
        try {
            // A login timeout of 0 or less means no limit: get waits until connect ends.
            return if (timeout > 0) task.get(timeout.toLong(), TimeUnit.SECONDS) else task.get()
        } catch (e: TimeoutException) {
            // Interrupts the connect thread; a driver that ignores interrupts keeps running on it.
            task.cancel(true)
            throw SQLTimeoutException("No connection to $url within $timeout seconds")
        } catch (e: ExecutionException) {
            // The driver's own exception is rethrown as it is, SQLException or not.
            throw e.cause ?: e
        }
    }

    override fun acceptsURL(url: String?): Boolean = getDriver().acceptsURL(url)

    override fun getPropertyInfo(url: String?, info: Properties?): Array<DriverPropertyInfo> =
        getDriver().getPropertyInfo(url, info)

    override fun getMajorVersion(): Int = getDriver().majorVersion

    override fun getMinorVersion(): Int = getDriver().minorVersion

    override fun jdbcCompliant(): Boolean = getDriver().jdbcCompliant()

    override fun getParentLogger(): Logger = getDriver().parentLogger
}
