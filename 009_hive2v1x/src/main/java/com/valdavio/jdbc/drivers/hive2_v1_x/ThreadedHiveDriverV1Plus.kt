/*
 * Plugs Apache Hive's JDBC HiveDriver into BaseThreadedHiveDriver by overriding getDriver.
 */
package com.valdavio.jdbc.drivers.hive2_v1_x

import com.valdavio.jdbc.drivers.common.BaseThreadedHiveDriver
import java.sql.Driver
import org.apache.hive.jdbc.HiveDriver

class ThreadedHiveDriverV1Plus : BaseThreadedHiveDriver() {

    /**
     * Builds a new HiveDriver on each call; none is cached.
     */
    override fun getDriver(): Driver = HiveDriver()
}
